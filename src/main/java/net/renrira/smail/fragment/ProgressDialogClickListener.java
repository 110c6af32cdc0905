/*
 * Handles a progress-dialog button click by dismissing the ProgressDialogFragment and then
 * notifying its activity and its own callback.
 */
package net.renrira.smail.fragment;

import android.content.DialogInterface;

/**
 * 进度条弹出对话框Listener
 * 
 */
class ProgressDialogClickListener implements  android.content.DialogInterface.OnClickListener{

	final ProgressDialogFragment dialog;
	
	ProgressDialogClickListener(ProgressDialogFragment dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// this.dialog is the fragment, not the DialogInterface parameter of the same name.
		this.dialog.dismiss();
	    // The instanceof test lets hosts without the listener work. When both the activity and the
	    // callback exist, both are told.
	    if (this.dialog.getActivity() != null && this.dialog.getActivity() instanceof ProgressDialogListener) {
	        ((ProgressDialogListener)this.dialog.getActivity()).onProgressDialogDismissed(this.dialog);
	    }
	    if (this.dialog.callback != null) {
	    	this.dialog.callback.onProgressDialogDismissed(this.dialog);
	    }
	}

}
