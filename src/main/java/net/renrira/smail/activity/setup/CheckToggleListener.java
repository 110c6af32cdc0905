/*
 * Flips the given checkbox when the row's label is tapped; setChecked then notifies any change
 * listener set on that checkbox, such as FolderCheckedListener.
 */
package net.renrira.smail.activity.setup;

import android.view.View;
import android.widget.CheckBox;

class CheckToggleListener implements View.OnClickListener {
	final FolderListAdapter adapter;
	final CheckBox checkBox;

	CheckToggleListener(FolderListAdapter adapter, CheckBox checkBox) {
		this.adapter = adapter;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(View v) {
		final boolean isChecked = checkBox.isChecked();
		checkBox.setChecked(!isChecked);
	}
}
