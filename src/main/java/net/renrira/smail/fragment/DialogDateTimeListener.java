/*
 * Copies each value the picker reports into the dialog's Calendar, so that a later confirm returns
 * it. The month goes straight into the zero-based Calendar.MONTH, which matches what
 * updateDayRange reports. Minutes and smaller fields stay as they were.
 */
package net.renrira.smail.fragment;

import java.util.Calendar;

class DialogDateTimeListener implements OnDateTimeChangedListener {
    final DateTimeDialog owner;

    DialogDateTimeListener(DateTimeDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onDateTimeChanged(DateTimePicker view, int year, int month, int day, int hour) {
        DateTimeDialog viewCache = owner;
        viewCache.calendar.set(Calendar.YEAR, year);
        viewCache.calendar.set(Calendar.MONTH, month);
        viewCache.calendar.set(Calendar.DAY_OF_MONTH, day);
        viewCache.calendar.set(Calendar.HOUR_OF_DAY, hour);
    }
}
