/*
 * Opens the compose screen addressed to one address, using the dialog fragment's account, when the
 * bound view is clicked, and then dismisses that dialog fragment.
 */
package net.renrira.smail.fragment;

import android.view.View;

import net.renrira.smail.activity.MessageCompose;
import net.renrira.smail.mail.EmailAddress;

class ComposeAddressClickListener implements View.OnClickListener {
    final ViewEmailAddressDialogFragment fragment;
    final EmailAddress address;

    ComposeAddressClickListener(ViewEmailAddressDialogFragment fragment, EmailAddress address) {
        this.fragment = fragment;
        this.address = address;
    }

    @Override
    public void onClick(View view) {
        MessageCompose.actionCompose(fragment.getActivity(),
                fragment.account, address);

        fragment.dismiss();
    }
}
