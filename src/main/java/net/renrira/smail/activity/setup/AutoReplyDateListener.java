/*
 * When a time dialog is confirmed, formats the chosen millisecond time into the bound text view
 * with a year-month-day-hour pattern, then asks the activity to refresh its time range.
 */
package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.renrira.smail.fragment.OnDialogConfirmListener;

class AutoReplyDateListener implements OnDialogConfirmListener{

    final AccountSetupAutorelpyActivity activity;
    final TextView textView;

    AutoReplyDateListener(AccountSetupAutorelpyActivity accountSetupAutorelpyActivity, TextView textView) {
        this.activity = accountSetupAutorelpyActivity;
        this.textView = textView;
    }

    @Override
    public void onConfirm(AlertDialog dialog, long time) {
        // The pattern keeps only the hour, so the minutes and seconds of the chosen time are not
        // shown. The device's default locale and time zone apply.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH时");
        this.textView.setText(format.format(new Date(time)));
        this.activity.updateTimeRange();
    }
}
