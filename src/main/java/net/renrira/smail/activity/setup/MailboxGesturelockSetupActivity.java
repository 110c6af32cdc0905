package net.renrira.smail.activity.setup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.activity.LockActivity;
import net.renrira.smail.activity.LockMode;
import net.renrira.smail.crypto.AppLock;

/**
 * Settings screen of the gesture lock: the switch turns it on (drawing a new pattern) or off
 * (drawing the current one); the row below changes the pattern.
 */
public class MailboxGesturelockSetupActivity extends K9Activity implements View.OnClickListener {
	private ImageView lockSwitch;
	private View changeRow;
	/**
	 * A new pattern was asked for; when the screen shows again without one, the user may retry.
	 */
	private boolean setupStarted;

	public static void start(Context context) {
		context.startActivity(new Intent(context, MailboxGesturelockSetupActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mailbox_gesturelock_setup);
		setTitle(R.string.title_activity_mailbox_gesturelock_setup);
		lockSwitch = (ImageView) findViewById(R.id.settings_gesturelock_toggle);
		changeRow = findViewById(R.id.setting_gesture_setup);
		findViewById(R.id.containner_gesturelock).setOnClickListener(new GesturelockClickListener(this));
		changeRow.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUi();
		if (setupStarted && !AppLock.isPasswordSet()) {
			setupStarted = false;
			new AlertDialog.Builder(this)
					.setMessage(R.string.lock_pattern_setup_unfinished)
					.setPositiveButton(R.string.lock_pattern_retry, new GesturelockRetryListener(this))
					.setNegativeButton(R.string.cancel_action, new GesturelockCancelListener(this))
					.show();
		}
	}

	private void refreshUi() {
		boolean on = AppLock.isPasswordSet();
		lockSwitch.setImageResource(on ? R.drawable.bg_setting_switch_open : R.drawable.bg_setting_switch_close);
		changeRow.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	/** The switch: clears a set pattern, or sets one up. */
	void onActionClick() {
		if (AppLock.isPasswordSet()) {
			LockActivity.launch(this, LockMode.ClearPass);
		} else if (AccountManager.getInstance(this).getAccounts().length == 0) {
			// A forgotten pattern is reset through an account's password, so one must exist.
			new AlertDialog.Builder(this)
					.setMessage(R.string.lock_pattern_need_account)
					.setPositiveButton(R.string.okay_action, new GesturelockNoopListener(this))
					.show();
		} else {
			retrySetup();
		}
	}

	void retrySetup() {
		setupStarted = true;
		LockActivity.launch(this, LockMode.ChangePass);
	}

	void cancelSetup() {
		setupStarted = false;
		refreshUi();
	}

	/** The change row. */
	@Override
	public void onClick(View v) {
		LockActivity.launch(this, LockMode.ChangePass);
	}
}
