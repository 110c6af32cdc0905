/*
 * Turns Back on the update download dialog into a download cancel. The key is consumed and
 * cancelDownload runs; any other key is left to default handling.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 返回键取消更新下载
 * 
 */
class UpdateDownloadKeyListener implements DialogInterface.OnKeyListener {

	final UpdateDownloadDialogFragment dialog;

	UpdateDownloadKeyListener(UpdateDownloadDialogFragment inDialog) {
		this.dialog = inDialog;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true stops the dialog's own Back handling from running.
			ret = true;
			this.dialog.cancelDownload();
		}
		return ret;

	}
}
