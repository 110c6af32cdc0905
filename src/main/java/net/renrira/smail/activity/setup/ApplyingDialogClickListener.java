/*
 * Button listener for the applying dialog: it closes the dialog, then tells the hosting
 * AccountSetupApplyingCertificate to continue without waiting.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * 正在申请对话框按钮监听器
 */
class ApplyingDialogClickListener implements DialogInterface.OnClickListener {

    final AccountSetupApplyingCertificate.ApplyingDialog dialog;

    ApplyingDialogClickListener(
            AccountSetupApplyingCertificate.ApplyingDialog applyingCertificate$ApplyingDialog) {
        dialog = applyingCertificate$ApplyingDialog;
    }

    @Override
    public void onClick(DialogInterface dialog2, int which) {

        dialog.dismiss();

        AccountSetupApplyingCertificate activity = (AccountSetupApplyingCertificate)dialog.getActivity();
        // When getActivity returns null, the continue step is skipped; a host of any other
        // activity type would fail the cast above.
        if (null != activity) {
            activity.continueWithoutWaiting();
        }
    }
}
