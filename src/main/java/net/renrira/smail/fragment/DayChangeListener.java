/*
 * Records the day wheel's new value. updateDayRange then re-reads all wheels, rechecks the day
 * range and notifies the picker's listener.
 */
package net.renrira.smail.fragment;

import android.widget.NumberPicker;

class DayChangeListener implements NumberPicker.OnValueChangeListener {
    final DateTimePicker owner;

    DayChangeListener(DateTimePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        owner.day = owner.dayPicker.getValue();

        owner.updateDayRange();
    }
}
