/*
 * Declares a hook that receives a dialog once it has been shown.
 */
package net.renrira.smail.view;

import android.app.Dialog;

public interface DialogCallback {
    public void onDialogShown(Dialog dialog);
}
