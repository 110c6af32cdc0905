/*
 * Builds the settings menu. Each time the screen resumes, refreshViews rebuilds the account rows,
 * the tianji address rows and the interval label from the current AccountManager and
 * ProviderRegistry state. The fixed rows share one onClick that starts other screens by view id,
 * while account and tianji rows get listeners of their own carrying the UUID or the address.
 * Picking an interval runs ApplySettingRunnable through NetworkHelper.execute with the picked
 * index, which settingValues maps to minutes.
 */
package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.mail.ProviderConfig;
import net.renrira.smail.mail.ProviderRegistry;

/**
 * The settings: the accounts (each opens its mailbox settings), the addresses the
 * device-management app pushes but that are not set up yet, the mail check interval of all
 * accounts, the default account, mail alarms, gesture lock, feedback, help, disclaimer, the
 * user-experience plan and about.
 */
public class MainSetupActivity extends K9Activity implements View.OnClickListener {

    /** The check intervals offered, in minutes; the picked one is applied to every account. */
    String[] settingValues;
    /**
     * Labels shown to the user, index for index with settingValues: entry i labels
     * settingValues[i].
     */
    private String[] settingEntries;
    private LinearLayout accountList;
    private LinearLayout tianjiAccountList;
    private TextView refreshIntervalText;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MainSetupActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        setTitle(R.string.setup_title_setup);
        settingEntries = getResources().getStringArray(R.array.account_settings_check_frequency_entries);
        settingValues = getResources().getStringArray(R.array.account_settings_check_frequency_values);
        accountList = (LinearLayout) findViewById(R.id.settings_account_list);
        tianjiAccountList = (LinearLayout) findViewById(R.id.tianjiemail_account_list);
        refreshIntervalText = (TextView) findViewById(R.id.setting_item_extra);
        // All fixed rows share this activity as listener; onClick tells them apart by view id.
        for (int id : new int[] { R.id.settings_add_account, R.id.settings_refresh_interval,
                R.id.settings_default_account, R.id.settings_alarm, R.id.settings_setup_gesturelock,
                R.id.settings_feedback, R.id.settings_help, R.id.settings_disclaimer,
                R.id.settings_user_experience, R.id.settings_about }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume, so accounts added or changed in screens started from here show
        // on return.
        refreshViews();
    }

    /** Shows the accounts and the check interval as they are now. */
    void refreshViews() {
        AccountManager manager = AccountManager.getInstance(this);
        // Cleared first because refreshViews runs on every resume and would otherwise add
        // duplicate rows.
        accountList.removeAllViews();
        for (Account account : manager.getAccounts()) {
            View row = addRow(accountList, account.getEmail());
            row.setTag(account.getUuid());
            row.setOnClickListener(new MailboxClickListener(this));
        }
        tianjiAccountList.removeAllViews();
        ProviderRegistry.applyChangedConfigs(manager);
        // When loadConfigs returns false, no tianji rows are listed.
        if (ProviderRegistry.loadConfigs()) {
            for (ProviderConfig config : ProviderRegistry.getConfigs()) {
                // Only addresses with no account matching by user id get a row, and tapping one
                // starts a login for that address.
                if (manager.getAccountByUserId(config.email) == null) {
                    addRow(tianjiAccountList, config.email)
                            .setOnClickListener(new AccountLoginClickListener(this, config.email));
                }
            }
        }
        Account defaultAccount = manager.getDefaultAccount();
        // The default account's interval is looked up as text among settingValues, and the index
        // picks the label: an interval of 15 matches a value "15" if one is offered. No default
        // account, or an interval not offered, gives -1 and an empty label.
        int index = defaultAccount == null ? -1 : Arrays.asList(settingValues)
                .indexOf(Integer.toString(defaultAccount.getAutomaticCheckIntervalMinutes()));
        refreshIntervalText.setText(index < 0 ? "" : settingEntries[index]);
    }

    private View addRow(LinearLayout list, String text) {
        // Inflated against the list but attached only by addView below, so the list's layout
        // params apply.
        View row = getLayoutInflater().inflate(R.layout.settings_item, list, false);
        ((TextView) row.findViewById(R.id.setting_item_text)).setText(text);
        list.addView(row);
        return row;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.settings_add_account:
            AccountSetupLogin.startNewAccount(this);
            break;
        case R.id.settings_refresh_interval:
            new AlertDialog.Builder(this).setTitle(R.string.main_stup_refresh_interval)
                    .setItems(settingEntries, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The label shown here is not changed by this call; refreshViews sets
                            // it again on the next resume.
                            NetworkHelper.execute(new ApplySettingRunnable(MainSetupActivity.this, which));
                        }
                    }).show();
            break;
        case R.id.settings_default_account:
            DefaultAccountSetupActivity.start(this);
            break;
        case R.id.settings_alarm:
            MailAlarmSetupActivity.start(this);
            break;
        case R.id.settings_setup_gesturelock:
            MailboxGesturelockSetupActivity.start(this);
            break;
        case R.id.settings_feedback:
            FeedbackSetupActivity.start(this);
            break;
        case R.id.settings_help:
            AccountSetupHelpActivity.start(this);
            break;
        case R.id.settings_disclaimer:
            DisclaimerActivity.start(this);
            break;
        case R.id.settings_user_experience:
            HelpImproveActivity.start(this);
            break;
        case R.id.settings_about:
            AppAboutActivity.start(this);
            break;
        // Any other id is ignored.
        default:
            break;
        }
    }
}
