/*
 * Maps the incoming screen's security spinner position to a security type on its server config:
 * position 0 sets 0 and position 1 sets 2.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.AdapterView;

/**
 * AccountSetupIncoming - created anonymously
 */
class IncomingSecurityTypeListener implements AdapterView.OnItemSelectedListener {
    final AccountSetupIncoming incoming;

    IncomingSecurityTypeListener(AccountSetupIncoming incoming) {
        this.incoming = incoming;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Positions above 1 leave the current security type unchanged.
        switch (position) {
            case 0:
                incoming.serverConfig.setSecurityType(0);
                break;
            case 1:
                incoming.serverConfig.setSecurityType(2);
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // do nothing
    }
}
