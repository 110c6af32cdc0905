/*
 * Builds a year, month, day and hour selector from a layout and keeps the day wheel within the
 * length of the chosen month. Each wheel's listener leads into updateDayRange. It reads the
 * wheels, narrows the day range and reports year, month, day and hour to the registered
 * OnDateTimeChangedListener. The cached fields hold the last values read. The month is one-based
 * after the constructor or syncFromCalendar but zero-based after updateDayRange, and
 * updateDayRange's zero-based form is the one passed on to listeners.
 */
package net.renrira.smail.fragment;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

import net.renrira.smail.R;

public class DateTimePicker extends FrameLayout {

    private final NumberPicker yearPicker;
    private final NumberPicker monthPicker;
    final NumberPicker dayPicker;
    final NumberPicker hourPicker;

    /**
     * Held by reference, not copied, so DateTimeDialog and a DayAdjustListener act on the same
     * object.
     */
    Calendar calendar;
    private int year;
    private int month;
    int day;
    int hour;

    private OnDateTimeChangedListener dateTimeListener;

    // not attached to any picker
    private NumberPicker.OnValueChangeListener dayAdjustListener = new DayAdjustListener(this);
    private NumberPicker.OnValueChangeListener monthListener = new MonthChangeListener(this);
    private NumberPicker.OnValueChangeListener yearListener = new YearChangeListener(this);
    private NumberPicker.OnValueChangeListener dayListener = new DayChangeListener(this);
    private NumberPicker.OnValueChangeListener hourListener = new HourChangeListener(this);

    @SuppressWarnings("deprecation")
    public DateTimePicker(Context context, Calendar calendar) {
        super(context);
        this.calendar = calendar;
        year = this.calendar.get(Calendar.YEAR);
        month = this.calendar.get(Calendar.MONTH) + 1;
        day = this.calendar.get(Calendar.DAY_OF_MONTH);
        hour = this.calendar.get(Calendar.HOUR_OF_DAY);

        inflate(context, R.layout.dialog_datetimepick, this);

        yearPicker = (NumberPicker) findViewById(R.id.np_year);
        // Blocking descendant focus keeps the wheel's text field from taking focus, so values
        // change by scrolling rather than typing.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Years outside 2010 to 2030 cannot be selected.
        yearPicker.setMinValue(2010);
        yearPicker.setMaxValue(2030);
        yearPicker.setValue(year);
        yearPicker.setOnValueChangedListener(yearListener);

        monthPicker = (NumberPicker) findViewById(R.id.np_month);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);
        monthPicker.setOnValueChangedListener(monthListener);

        dayPicker = (NumberPicker) findViewById(R.id.np_day);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setValue(day);
        dayPicker.setOnValueChangedListener(dayListener);

        hourPicker = (NumberPicker) findViewById(R.id.np_hour);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setMaxValue(23);
        hourPicker.setMinValue(0);
        hourPicker.setValue(hour);
        hourPicker.setOnValueChangedListener(hourListener);
    }


    /**
     * Derives the day range from the year and month wheels and then reports the result. February
     * has 29 days when the year is divisible by 4 but not by 100, or is divisible by 400: 2024 and
     * 2000 give 29, 2100 gives 28. Months 1, 3, 5, 7, 8, 10 and 12 give 31 and the rest give 30.
     * The month field is stored zero-based here (a March value of 3 becomes 2), while the local
     * months keeps the one-based value for the checks.
     */
    final void updateDayRange() {
        year = yearPicker.getValue();
        month = monthPicker.getValue() - 1;
        int months = monthPicker.getValue();

        // Clears any custom labels so the day wheel shows plain numbers over its new range.
        dayPicker.setDisplayedValues(null);
        if (months == 2) {
            if (((year%4)==0 && (year%100)!=0) || (year%400)==0) {
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(29);
            } else {
                dayPicker.setMinValue(1);
                dayPicker.setMaxValue(28);
            }
        } else if ((months == 1) || (months == 3) || (months == 5) || (months == 7) || (months == 8)
                || (months == 10) || (months == 12)) {
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(31);
        } else {
            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(30);
        }

        dayPicker.invalidate();
        // Read after the range change, so a day the new maximum cut off is taken as the wheel now
        // shows it. For example, day 31 followed by a switch to April leaves the wheel, and this
        // field, at 30.
        day = dayPicker.getValue();

        notifyDateTimeChanged();
    }

    /**
     * Copies year, one-based month, day and hour from the shared Calendar into the fields and onto
     * each wheel, then redraws them. It does not notify, so callers that need a report call
     * notifyDateTimeChanged afterwards, as DayAdjustListener does.
     */
    final void syncFromCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(calendar.getTimeInMillis());
        c.add(Calendar.DAY_OF_YEAR, -4);

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH) + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);

        dayPicker.setDisplayedValues(null);
        yearPicker.setValue(year);
        monthPicker.setValue(month);
        dayPicker.setValue(day);
        hourPicker.setValue(hour);

        yearPicker.invalidate();
        monthPicker.invalidate();
        hourPicker.invalidate();
        dayPicker.invalidate();
    }

    /**
     * Passes the cached fields as they stand, so callers must refresh them first.
     */
    final void notifyDateTimeChanged() {
        if (this.dateTimeListener != null) {
            this.dateTimeListener.onDateTimeChanged(this, year,
                    month, day, hour);
        }
    }

    /**
     * Only swaps the Calendar reference; the wheels keep their values until syncFromCalendar runs.
     */
    public void setDate(Calendar calendar){
        this.calendar = calendar;
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangedListener callback) {
        this.dateTimeListener = callback;
    }
}
