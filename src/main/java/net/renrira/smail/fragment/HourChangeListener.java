/*
 * Records the hour wheel's new value and goes through updateDayRange, which is the path that
 * notifies the picker's listener.
 */
package net.renrira.smail.fragment;

import android.widget.NumberPicker;

class HourChangeListener implements NumberPicker.OnValueChangeListener {
    final DateTimePicker owner;

    HourChangeListener(DateTimePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        owner.hour = owner.hourPicker.getValue();

        owner.updateDayRange();
    }
}
