/*
 * Backs a list of the activity's folder names with one checkbox row per name, and each checkbox
 * shows whether that folder is in the account's alarm folders. A toggle of the checkbox, or a tap
 * on its label, goes through FolderCheckedListener to setFolderChecked, which edits the alarm
 * folders. Position 0 is shown as the inbox, and its row is disabled.
 */
package net.renrira.smail.activity.setup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import net.renrira.smail.R;

class FolderListAdapter extends BaseAdapter {
	final SetupFoldersAlarmActivity activity;
	
	FolderListAdapter(SetupFoldersAlarmActivity activity) {
		this.activity = activity;
	}

	final void setFolderChecked(final String name, final boolean checked) {
		if (checked) {
			activity.account.addAlarmFolder(name);
		} else {
			activity.account.removeAlarmFolder(name);
		}
	}

	@Override
	public int getCount() {
		return activity.folderNames.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		final View view = LayoutInflater.from(activity).inflate(
				R.layout.item_list_checkbox, null);
		final TextView textView = (TextView) view.findViewById(R.id.textView);
		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
		// The inbox row is still looked up by its name, so its check state reflects whether that
		// name is among the alarm folders.
		final String folderName = activity.folderNames.get(position);
		// 第一项为收件箱，不可更改
		if (position == 0) {
			textView.setText(R.string.special_mailbox_name_inbox);
			checkBox.setEnabled(false);
			textView.setEnabled(false);
		} else {
			textView.setText(folderName);
			checkBox.setEnabled(true);
			textView.setEnabled(true);
		}
		// The checked state is set before the listener is attached, so restoring it does not write
		// back to the account.
		checkBox.setChecked(activity.account.getAlarmFolders().contains(folderName));
		checkBox.setOnCheckedChangeListener(new FolderCheckedListener(this,
				folderName));

		textView.setOnClickListener(new CheckToggleListener(this, checkBox));

		return view;
	}

}
