/*
 * Moves the picker's shared Calendar by as many days as the wheel moved, redraws every wheel from
 * the Calendar and reports the result. The step is newVal minus oldVal, so moving from 10 to 12
 * adds 2 days and wrapping from 31 to 1 subtracts 30. Calendar.add carries across month and year
 * ends.
 */
package net.renrira.smail.fragment;

import android.widget.NumberPicker;

import java.util.Calendar;

class DayAdjustListener implements NumberPicker.OnValueChangeListener {
    final DateTimePicker owner;

    DayAdjustListener(DateTimePicker owner) {
        this.owner = owner;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        DateTimePicker viewCache = owner;
        int amount = newVal - oldVal;
        {
            Calendar _calendar = viewCache.calendar;
            _calendar.add(Calendar.DAY_OF_MONTH, amount);
        }
        // Sync first, because notifyDateTimeChanged reports the cached fields that
        // syncFromCalendar refreshes.
        viewCache.syncFromCalendar();
        viewCache.notifyDateTimeChanged();
    }
}
