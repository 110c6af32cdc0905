package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.ProviderConfig;
import net.renrira.smail.mail.ProviderRegistry;

/**
 * AccountSetupLogin - created anonymously
 */
class ProviderSelectListener implements AdapterView.OnItemSelectedListener {
    /**
     * When a provider is picked, fills in the address and sets the shared auto-config for it.
     */
    final AccountSetupLogin login;

    ProviderSelectListener(AccountSetupLogin login) {
        this.login = login;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // tianjiAccountNames must line up with the spinner positions.
        login.emailAddressInput.setText(login.tianjiAccountNames.get(position));
        // Scans every configuration. Each one whose address matches overwrites autoConfig, so the
        // last match wins.
        for (int i = 0; i < ProviderRegistry.getConfigs().size(); i++) {
            if (((ProviderConfig) ProviderRegistry.getConfigs().get(i)).email.equals(login.tianjiAccountNames.get(position))) {
                String email = ((ProviderConfig) ProviderRegistry.getConfigs().get(i)).email;
                // A matching configuration with no address clears autoConfig. With no match at
                // all, autoConfig keeps its old value.
                if (!StringUtils.isEmpty(email))
                    AccountSetupLogin.autoConfig = ProviderRegistry.findConfigByEmail(email);
                else
                    AccountSetupLogin.autoConfig = null;
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
