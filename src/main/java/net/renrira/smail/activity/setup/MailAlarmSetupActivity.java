/*
 * Shows the three global alarm switches from Secmail and one row per account, each tagged with its
 * account UUID and given a MailAlarmClickListener. On pause it writes the switch states back to
 * Secmail and then runs AlarmPrefsSaver through NetworkHelper.execute. Edits to the switches take
 * effect only when the screen is left.
 */
package net.renrira.smail.activity.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.helper.NetworkHelper;

/**
 * New-mail alarm: on or off, with sound and vibration, and per account the folders besides the
 * inbox that raise it. The switches are saved when the screen is left.
 */
public class MailAlarmSetupActivity extends K9Activity {

    private CheckBox alarmToggle;
    private CheckBox soundToggle;
    private CheckBox vibrateToggle;
    private LinearLayout accountList;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MailAlarmSetupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_alarm);
        setTitle(R.string.setup_title_alarm);
        alarmToggle = (CheckBox) findViewById(R.id.settings_alarm_toggle);
        soundToggle = (CheckBox) findViewById(R.id.settings_alarm_sound);
        vibrateToggle = (CheckBox) findViewById(R.id.settings_alarm_vibrate);
        accountList = (LinearLayout) findViewById(R.id.settings_account_list);
        alarmToggle.setChecked(Secmail.isMailAlarmEnabled());
        soundToggle.setChecked(Secmail.isMailAlarmSound());
        vibrateToggle.setChecked(Secmail.isMailAlarmVibrate());
        for (Account account : AccountManager.getInstance(this).getAccounts()) {
            // Inflated against the list but not attached, so the list's layout params apply and
            // addView below attaches the row once.
            View row = getLayoutInflater().inflate(R.layout.settings_item, accountList, false);
            ((TextView) row.findViewById(R.id.setting_item_text)).setText(account.getEmail());
            // The UUID tag is how the click listener tells which account's row was tapped.
            row.setTag(account.getUuid());
            row.setOnClickListener(new MailAlarmClickListener(this));
            accountList.addView(row);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, storing all three switches even when none changed.
        Secmail.setMailAlarmEnabled(alarmToggle.isChecked());
        Secmail.setMailAlarmSound(soundToggle.isChecked());
        Secmail.setMailAlarmVibrate(vibrateToggle.isChecked());
        // Started after the three setters, so the saver is handed the new values.
        NetworkHelper.execute(new AlarmPrefsSaver(this));
    }
}
