/*
 * Applies a new password typed into the password dialog to the stored account for one email. It
 * resolves server settings for the email's domain and writes incoming and outgoing URIs that carry
 * the new credentials into the account. It then saves the account through the AccountManager,
 * clears the field and dismisses the activity's shared dialog.
 */
package net.renrira.smail.activity;

import android.view.View;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.activity.setup.AccountConfigLookup;
import net.renrira.smail.activity.setup.ProviderInfo;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.ToastHelper;

/**
 * 设置新密码
 */
class PasswordConfirmListener implements View.OnClickListener{
    final EditText passwordField;
    final String email;
    final ConversationListActivity activity;

    PasswordConfirmListener(ConversationListActivity activity, EditText passwordField, String email) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.email = email;
    }

    @Override
    public void onClick(View v) {
        String newPassword = passwordField.getText().toString().trim();
        // An empty or whitespace-only entry only shows a toast, and the dialog stays open.
        if (StringUtils.isEmpty(newPassword)) {
            ToastHelper.getInstance(activity).showShortToast("密码不能为空");
        }else {
            // The domain is the segment after the first '@', so the email must contain one.
            final String domain = email.split("@")[1].trim();
            ProviderInfo provider = AccountConfigLookup.findProvider(activity, domain);
            Account account = AccountManager.getInstance(activity).getAccountByUserId(email);
            // With no matching account, nothing is changed and the dialog stays open.
            if (account == null){
                return;
            }
            // The password is set on the in-memory account first; it is persisted only by the save
            // calls in the branches below.
            account.setPassword(newPassword);
            // Lookup order: findProvider first, then createDefaultProvider, then a generic server
            // named "mail." plus the domain.
            if (provider == null){
                provider = AccountConfigLookup.createDefaultProvider(domain);
                if (provider == null){
                    //使用通用的服务器配置
                    try {
                        // User and password are URL-encoded as UTF-8 before being joined as
                        // user:password, so characters such as ':' and '@' inside them do not
                        // split the user info.
                        String userEnc = URLEncoder.encode(email, "UTF-8");
                        String passwordEnc = URLEncoder.encode(newPassword, "UTF-8");
                        // Port -1 and a null path, query and fragment leave those parts out of the
                        // URI; the same URI serves as both store and transport.
                        URI uri = new URI("placeholder", userEnc + ":" + passwordEnc, "mail." + domain, -1, null, null, null);
                        account.setStoreUri(uri.toString());
                        account.setTransportUri(uri.toString());
                        account.save(AccountManager.getInstance(activity));
                    } catch (UnsupportedEncodingException enc) {
                        // This really shouldn't happen since the encoding is hardcoded to UTF-8
                        Logger.e("secmail", "Couldn't urlencode username or password.", enc);
                    }catch (URISyntaxException ignored){
                    }
                }else {
                    try {
                        //使用查找的provider配置
                        provider.setCredentials(email, newPassword);
                        // After setCredentials, the provider's incoming and outgoing credential
                        // URIs become the account's store and transport URIs.
                        account.setStoreUri(provider.incomingUriWithCredentials.toString());
                        account.setTransportUri(provider.outgoingUriWithCredentials.toString());
                        account.save(AccountManager.getInstance(activity));
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                try {
                    provider.setCredentials(email, newPassword);
                    account.setStoreUri(provider.incomingUriWithCredentials.toString());
                    account.setTransportUri(provider.outgoingUriWithCredentials.toString());
                    account.save(AccountManager.getInstance(activity));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
            passwordField.setText("");
            if (activity.passwordDialog != null){
                activity.passwordDialog.dismiss();
            }
        }
    }
}
