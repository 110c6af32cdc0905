/*
 * Reacts to the month wheel by recomputing the day range for the new month and reporting the
 * updated values.
 */
package net.renrira.smail.fragment;

import android.widget.NumberPicker;

class MonthChangeListener implements NumberPicker.OnValueChangeListener {
    final DateTimePicker owner;

    MonthChangeListener(DateTimePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker np, int i, int i1) {
        owner.updateDayRange();
    }
}
