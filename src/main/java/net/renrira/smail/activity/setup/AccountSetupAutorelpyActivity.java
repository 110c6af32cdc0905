/*
 * Lets the user edit the auto-reply kept on the webmail server. onCreate fills the fields with
 * defaults (now until one week later, and the default text), then overrides them with the JSON
 * settings stored on the account. Times are shown in DISPLAY_FORMAT and converted by convertTime
 * to and from SERVER_FORMAT, and a click on a time opens a DateTimeDialog. Saving builds the JSON
 * payload and hands it, with a progress dialog, to an AutoConfigTask and its
 * AutoReplyUpdateCallback.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.fragment.DateTimeDialog;

/**
 * Edits the account's auto-reply on the webmail server: on or off, the reply text and the time
 * window. The fields start from the settings last read from the server; saving logs in and sets
 * them there (AutoReplyUpdateCallback, AutoReplySaveCallback), then returns RESULT_OK.
 */
public class AccountSetupAutorelpyActivity extends K9Activity implements View.OnClickListener {
    private static final String EXTRA_ACCOUNT = "uuid";
    /** How the times are shown, as AutoReplyDateListener writes them. */
    private static final String DISPLAY_FORMAT = "yyyy年MM月dd日 HH时";
    /** How the server keeps the times. */
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** Set once the activity is destroyed, so late callbacks leave its dialog alone. */
    boolean destroyed;
    Account account;
    TextView beginTimeView;
    TextView endTimeView;
    TextView replyTextView;
    CheckBox modeCheckBox;
    View autoReplyOptionsView;
    /** Kept from the server's settings and sent back unchanged. */
    String inStation = "0";
    /**
     * Kept from the server's settings and sent back unchanged, like inStation.
     */
    int welcomeTip;

    public static void launchForResult(Activity activity, String accountUuid, int requestCode) {
        Intent intent = new Intent(activity, AccountSetupAutorelpyActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, accountUuid);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Mode 1 turns a shown time into the server's form, any other mode the server's form into a
     * shown time. Text that does not parse comes back unchanged.
     */
    static String convertTime(AccountSetupAutorelpyActivity activity, String time, int mode) {
        // Shown times carry only the hour, so converting to the server form gives zero minutes and
        // seconds, and converting back drops them: a server time at minute 30 shows as just its
        // hour. Both formats use the default locale and time zone.
        SimpleDateFormat from = new SimpleDateFormat(mode == 1 ? DISPLAY_FORMAT : SERVER_FORMAT);
        SimpleDateFormat to = new SimpleDateFormat(mode == 1 ? SERVER_FORMAT : DISPLAY_FORMAT);
        try {
            return to.format(from.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    private static long parseShownTime(String time) {
        try {
            return new SimpleDateFormat(DISPLAY_FORMAT).parse(time).getTime();
        } catch (ParseException e) {
            // Text that does not parse counts as now, so the picker and the range check still get
            // a time.
            return System.currentTimeMillis();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_autoreply);
        setTitle(R.string.title_autoreply);
        account = AccountManager.getInstance(this).getAccount(getIntent().getStringExtra(EXTRA_ACCOUNT));
        modeCheckBox = (CheckBox) findViewById(R.id.checkbox_open_autoreply);
        autoReplyOptionsView = findViewById(R.id.ll_autoreply);
        beginTimeView = (TextView) findViewById(R.id.tv_autoreply_starttime);
        endTimeView = (TextView) findViewById(R.id.tv_autoreply_endtime);
        replyTextView = (TextView) findViewById(R.id.et_autoreply_content);
        modeCheckBox.setOnCheckedChangeListener(new AutoReplyVisibilityListener(this));
        beginTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);

        SimpleDateFormat shown = new SimpleDateFormat(DISPLAY_FORMAT);
        long now = System.currentTimeMillis();
        beginTimeView.setText(shown.format(new Date(now)));
        // Default window: now until 604,800,000 ms (7 days) later.
        endTimeView.setText(shown.format(new Date(now + 7 * 24 * 3600 * 1000L)));
        replyTextView.setText(getString(R.string.autoreply_defautl_content));
        // Gson gives null for missing settings, and data may be null as well; the defaults above
        // then stay.
        AutoReplyResponse settings = new Gson().fromJson(account.getAutoReplySettings(), AutoReplyResponse.class);
        AutoReplyConfig config = settings == null ? null : settings.data;
        if (config != null) {
            // The listener is already set, but setChecked fires it only on a change, so visibility
            // is set explicitly at the end.
            modeCheckBox.setChecked(config.mode == 1);
            if (config.text != null) {
                replyTextView.setText(config.text);
            }
            welcomeTip = config.welcomeTip;
            if (config.condition != null) {
                if (config.condition.beginTime != null) {
                    beginTimeView.setText(convertTime(this, config.condition.beginTime, 0));
                }
                if (config.condition.endTime != null) {
                    endTimeView.setText(convertTime(this, config.condition.endTime, 0));
                }
                if (config.condition.inStation != null) {
                    inStation = config.condition.inStation;
                }
            }
        }
        // INVISIBLE keeps the options' space in the layout; this line also covers the case where
        // setChecked changed nothing.
        autoReplyOptionsView.setVisibility(modeCheckBox.isChecked() ? View.VISIBLE : View.INVISIBLE);
    }

    /** After a time was picked: an end before the beginning moves to the beginning. */
    void updateTimeRange() {
        // Example: with the beginning at 10 and the end at 9 on the same day, the end takes the
        // beginning's text. A text that fails to parse counts as now.
        if (parseShownTime(endTimeView.getText().toString()) < parseShownTime(beginTimeView.getText().toString())) {
            endTimeView.setText(beginTimeView.getText());
        }
    }

    @Override
    public void onClick(View view) {
        // Only the two time views use this listener, so the cast holds; the dialog opens at the
        // view's current time, and its listener is given that view.
        TextView timeView = (TextView) view;
        DateTimeDialog dialog = new DateTimeDialog(this, parseShownTime(timeView.getText().toString()));
        dialog.setOnConfirmListener(new AutoReplyDateListener(this, timeView));
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the done item saves; other items go to the superclass.
        if (item.getItemId() != R.id.action_done) {
            return super.onOptionsItemSelected(item);
        }
        AutoReplyConfig config = new AutoReplyConfig(this);
        config.mode = modeCheckBox.isChecked() ? 1 : 0;
        config.text = replyTextView.getText().toString();
        config.welcomeTip = welcomeTip;
        config.condition = new AutoReplyCondition(this);
        // Times go back in the server form; a text that does not parse is sent as shown.
        config.condition.beginTime = convertTime(this, beginTimeView.getText().toString(), 1);
        config.condition.endTime = convertTime(this, endTimeView.getText().toString(), 1);
        // inStation and welcomeTip go back as they were read from the server.
        config.condition.inStation = inStation;
        AutoReplyPayload payload = new AutoReplyPayload(this);
        payload.attrs = config;
        ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.autoreply_saving));
        // Logs in with the account's server URL, address and password; the payload is serialized
        // here and passed, with the progress dialog, to the callback.
        new AutoConfigTask(this, account.getServerUrl(), account.getEmail(), account.getPassword(),
                new AutoReplyUpdateCallback(this, new Gson().toJson(payload), progressDialog)).execute();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Set first, before the superclass tears the activity down.
        destroyed = true;
        super.onDestroy();
    }
}
