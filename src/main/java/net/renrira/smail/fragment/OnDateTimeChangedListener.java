/*
 * Receives year, month, day and hour each time the picker reports a change.
 */
package net.renrira.smail.fragment;

public interface OnDateTimeChangedListener {

    void onDateTimeChanged(DateTimePicker view, int year,
                           int month, int day, int hour);
}
