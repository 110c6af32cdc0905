package net.renrira.smail.activity;

import android.view.View;

/**
 * The return row above the list goes up one folder.
 */
class ReturnRowClickListener implements View.OnClickListener {
	final FileBroswerActivity activity;

	ReturnRowClickListener(FileBroswerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.goToParentDirectory();
	}
}
