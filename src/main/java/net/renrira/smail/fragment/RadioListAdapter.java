/*
 * Supplies the radio-button rows of CustomListRadioDailog, one row per entry of the dialog's
 * dialogItems, with selectedIndex marking the single checked row. Each row's click listener writes
 * selectedIndex back and calls notifyDataSetChanged, which reruns getView for the visible rows.
 */
package net.renrira.smail.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;

import net.renrira.smail.R;

class RadioListAdapter extends BaseAdapter {

    final CustomListRadioDailog dialog;

    /**
     * Created on the first getView from the dialog's activity, so the dialog must be attached by
     * then.
     */
    LayoutInflater inflater;

    int selectedIndex;

    public RadioListAdapter(CustomListRadioDailog dialog, int selectedIndex) {
        this.dialog = dialog;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return dialog.dialogItems.length;
    }

    @Override
    public Object getItem(int arg0) {
        // Rows are read by position straight from dialogItems, so no item object or id is
        // provided.
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RadioItemHolder radioHolder;
        if (convertView == null) {
            if (inflater == null) {
                inflater = LayoutInflater.from(dialog.getActivity());
            }
            convertView = inflater.inflate(R.layout.custom_list_radio_dialog_item, parent, false);

            radioHolder = new RadioItemHolder();
            radioHolder.radioButton = (RadioButton) convertView
                    .findViewById(R.id.listRadioButton);

            convertView.setTag(radioHolder);
        } else {
            radioHolder = (RadioItemHolder) convertView.getTag();
        }

        radioHolder.radioButton.setText(dialog.dialogItems[position]);
        // Both branches are needed because a recycled row keeps its old checked state: with
        // selectedIndex 2, row 2 is checked and a reused view that was checked elsewhere is
        // cleared.
        if (selectedIndex == position) {
            radioHolder.radioButton.setChecked(true);
        } else {
            radioHolder.radioButton.setChecked(false);
        }

        // A fresh listener on each bind captures this row's current position, since recycled views
        // move between positions.
        radioHolder.radioButton.setOnClickListener(new RadioItemClickListener(this, position));
        return convertView;
    }
}
