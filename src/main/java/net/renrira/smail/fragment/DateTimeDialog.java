/*
 * Shows a DateTimePicker inside an AlertDialog and reports the chosen time in milliseconds when
 * the confirm button is pressed. The dialog and the picker share one Calendar object. The picker's
 * change events reach DialogDateTimeListener, which writes year, month, day and hour into that
 * Calendar, and onClick reads it back. Cancel has no listener, so only the confirm button reaches
 * onClick.
 */
package net.renrira.smail.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;

import java.util.Calendar;

public class DateTimeDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private DateTimePicker dateTimePicker;// 时间选择控件
    private OnDialogConfirmListener confirmListener;// 确认按钮监听

    /**
     * The picker receives this same instance in the constructor, so changes made from either side
     * are seen by both.
     */
    Calendar calendar = Calendar.getInstance();// 日期实例

    // 构造
    public DateTimeDialog(Context context, long time) {
        super(context);
        // Must be set before the picker is built, because the picker reads its starting year,
        // month, day and hour from this Calendar.
        calendar.setTimeInMillis(time);
        dateTimePicker = new DateTimePicker(context, calendar);

        setView(dateTimePicker);// 显示日期选择器
        dateTimePicker.setOnDateTimeChangedListener(new DialogDateTimeListener(this));// 滚动届时间变换监听
        setButton("确定", this);
        setButton2("取消", (OnClickListener) null);// 取消按钮，点击后关闭对话框
    }

    private void updateTitle(long time) {
        setTitle(DateUtils.formatDateTime(getContext(), time,
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
    }

    public void setOnConfirmListener(OnDialogConfirmListener callback) {
        confirmListener = callback;
    }

    @Override
    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
        // With no listener registered, the confirm click just closes the dialog. Otherwise the
        // result is the Calendar's current millis, which keep the minutes and seconds of the
        // starting time because the wheels never change them.
        if (confirmListener != null) {
            confirmListener.onConfirm(this, calendar.getTimeInMillis());
        }
    }
}
