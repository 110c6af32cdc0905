package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.crypto.AppLock;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.view.ToastHelper;

/**
 * Unlocks the app for a user who forgot the gesture pattern: the mail password of the default
 * account proves who it is, and then the pattern is dropped (it can be set again in the
 * settings). Returns RESULT_OK to LockActivity, which waits for request 1111.
 */
public class MailVerifyActivity extends Activity implements View.OnClickListener {
	private Account account;
	private EditText passwordView;
	private TextView hintView;

	public static void launch(Activity activity) {
		activity.startActivityForResult(new Intent(activity, MailVerifyActivity.class), 1111);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_verify);
		account = AccountManager.getInstance(this).getDefaultAccount();
		if (account == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.txv_account)).setText(account.getEmail());
		passwordView = (EditText) findViewById(R.id.txv_passwd);
		hintView = (TextView) findViewById(R.id.txv_hint);
		findViewById(R.id.btn_veriry).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String password = passwordView.getText().toString();
		if (password.length() == 0) {
			hintView.setText(R.string.password_empty_error);
			return;
		}
		// The saved login password, else the one in the incoming server settings.
		String expected = account.hasSavedPassword() ? account.getPassword()
				: AccountInfoReader.decodeStoreUri(account.getStoreUri()).password;
		if (!password.equals(expected)) {
			hintView.setText(R.string.error_password);
			return;
		}
		AppLock.resetLockState();
		Secmail.setGestureAttemptsLeft(5);
		ToastHelper.getInstance(this).showShortToast(getString(R.string.mail_verify_success));
		setResult(RESULT_OK);
		finish();
	}
}
