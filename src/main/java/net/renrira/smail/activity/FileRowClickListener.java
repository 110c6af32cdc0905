package net.renrira.smail.activity;

import android.view.View;
import android.widget.CheckBox;

/**
 * A tap anywhere on a file row ticks or unticks its check box.
 */
class FileRowClickListener implements View.OnClickListener {
	final FileBroswerActivity activity;
	final CheckBox checkbox;

	FileRowClickListener(FileBroswerActivity activity, CheckBox checkbox) {
		this.activity = activity;
		this.checkbox = checkbox;
	}

	@Override
	public void onClick(View v) {
		checkbox.toggle();
	}
}
