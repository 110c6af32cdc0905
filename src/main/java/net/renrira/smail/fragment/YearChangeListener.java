/*
 * Reacts to the year wheel by recomputing the day range, which changes February in leap years, and
 * reporting the updated values.
 */
package net.renrira.smail.fragment;

import android.widget.NumberPicker;

class YearChangeListener implements NumberPicker.OnValueChangeListener {
    final DateTimePicker owner;

    YearChangeListener(DateTimePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker np, int i, int i1) {
        owner.updateDayRange();
    }
}
