/*
 * Forwards a folder checkbox's state change to the adapter, which adds the named folder to the
 * account's alarm folders when it is checked and removes it when unchecked.
 */
package net.renrira.smail.activity.setup;

import android.widget.CompoundButton;

class FolderCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final FolderListAdapter adapter;
	final String folderName;

	FolderCheckedListener(FolderListAdapter adapter, String folderName) {
		this.adapter = adapter;
		this.folderName = folderName;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		adapter.setFolderChecked(folderName, isChecked);
	}
}
