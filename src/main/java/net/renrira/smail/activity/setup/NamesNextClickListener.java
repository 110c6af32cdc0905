/*
 * Each click on its view calls the names screen's saveNameAndFinish.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

/**
 * AccountSetupNames - created anonymously
 */
class NamesNextClickListener implements View.OnClickListener {
    final AccountSetupNames names;

    NamesNextClickListener(AccountSetupNames names) {
        this.names = names;
    }

    @Override
    public void onClick(View v) {
        names. saveNameAndFinish();
    }
}
