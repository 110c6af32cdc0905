/*
 * Holds the child views of one conversation list row so bindView does not look them up again, and
 * stores the row's cursor position.
 */
package net.renrira.smail.accountlist;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder implements OnClickListener {

	/**
	 * Starts at -1 until bindView sets it to the bound cursor row.
	 */
	public int position;

	public TextView subject;

	public TextView from;
	public TextView date;
	public TextView threadCount;
	public ImageView star;
	public ImageView starLeft;
	public View paperclip;
	public View paperclipHidden;

	public View divider;

	public View unreadBackground;
	public View unreadLeftBackground;

	public CheckBox checkBox;

	public ImageView icon;
	public TextView preview;
	public TextView encryptText;
	public TextView stateSending;

	/**
	 * The adapter that created this holder in newView.
	 */
	final ConversationListAdapter adapter;

	ViewHolder(ConversationListAdapter adapter) {
		this.adapter = adapter;
		this.position = -1;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		default:
			break;
		}

	}

}
