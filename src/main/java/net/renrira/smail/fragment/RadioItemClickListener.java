/*
 * Marks its row as the adapter's selection, redraws the list so that only this row is checked,
 * then reports the position and the dialog id to the dialog's listener.
 */
package net.renrira.smail.fragment;

import android.view.View;

class RadioItemClickListener implements View.OnClickListener {
    final RadioListAdapter adapter;

    int position;

    RadioItemClickListener(RadioListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.selectedIndex = position;
        adapter.notifyDataSetChanged();

        adapter.dialog.listener.onItemChoice(adapter.dialog, position, adapter.dialog.dialogId);
    }
}
