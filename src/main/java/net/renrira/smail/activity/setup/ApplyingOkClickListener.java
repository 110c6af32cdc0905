/*
 * OK-button listener for the certificate-applied dialog: it closes the dialog first and then calls
 * onCertificateApplied on the activity passed in at construction, not on the dialog's current
 * host.
 */
package net.renrira.smail.activity.setup;

import android.content.DialogInterface;

/**
 * 申请证书成功对话框 “确定” 按钮监听器
 */
class ApplyingOkClickListener implements DialogInterface.OnClickListener {
    final AccountSetupApplyingCertificate.ApplyingOkDialog dialog;
    final AccountSetupApplyingCertificate certificate;

    ApplyingOkClickListener(
            AccountSetupApplyingCertificate.ApplyingOkDialog accountSetupApplyingCertificate$ApplyingOkDialog,
            AccountSetupApplyingCertificate accountSetupApplyingCertificate) {
        dialog = accountSetupApplyingCertificate$ApplyingOkDialog;
        certificate = accountSetupApplyingCertificate;

    }

    @Override
    public void onClick(DialogInterface dialog2, int which) {

        dialog.dismiss();

        certificate.onCertificateApplied();
    }
}
