package net.renrira.smail.activity;

import android.widget.CompoundButton;

import java.io.File;

import net.renrira.smail.R;

/**
 * Keeps one file row's tick in the browser's selection and the selection count in the title. The
 * menu is rebuilt when the selection becomes empty or stops being empty.
 */
class FileCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
	final FileBroswerActivity activity;
	final File file;

	FileCheckChangeListener(FileBroswerActivity activity, File file) {
		this.activity = activity;
		this.file = file;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int before = activity.selectedFiles.size();
		if (isChecked) {
			if (!activity.selectedFiles.contains(file))
				activity.selectedFiles.add(file);
		} else {
			activity.selectedFiles.remove(file);
		}
		int after = activity.selectedFiles.size();
		if ((before == 0) != (after == 0))
			activity.invalidateOptionsMenu();
		activity.setTitle(activity.getResources().getString(R.string.has_been_selected) + after
				+ activity.getResources().getString(R.string.item));
	}
}
