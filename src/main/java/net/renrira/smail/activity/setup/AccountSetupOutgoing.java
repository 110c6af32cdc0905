/*
 * Collects and verifies the outgoing SMTP server settings for an account being set up. onCreate
 * fills the fields from the account's stored transport and store URIs and a per-domain server
 * lookup. It then takes encryption and port from the stored transport or from a default, and keeps
 * the next button enabled only while the inputs pass validation. saveAndCheck builds a new
 * transport URI from the fields, sets it on the account and adds an AccountCheckSettingsFragment.
 * onProgress then either saves the finished account and moves on to AccountSetupNames, or re-adds
 * the check on a retry.
 */
package net.renrira.smail.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.EmailValidator;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.api.AutoConfigTask;
import net.renrira.smail.api.ServerQueryTask;
import net.renrira.smail.helper.Logger;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.mail.AccountInfo;
import net.renrira.smail.mail.AccountInfoReader;
import net.renrira.smail.util.TaskCanceller;
import net.renrira.smail.view.ToastHelper;

/**
 * Settings screen for the outgoing (SMTP) server.
 */
public class AccountSetupOutgoing extends AccountSetupActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, ProgressListener {

	public static final int SMTP_PORT = 25;
	public static final int SMTP_SSL_PORT = 465;
	EmailValidator validator = new EmailValidator();

	private EditText usernameField;
	private EditText passwordField;
	private EditText serverField;
	private EditText portField;
	private CheckBox requireLoginCheckBox;
	private Button nextButton;
	private CheckBox encryptCheckBox;

	private TextWatcher textWatcher;

	/**
	 * Decides the encryption state and port only when the stored transport URI gives none.
	 * onCreate sets it to false for the one domain it tests in the username.
	 */
	private boolean useSecureDefault = true;/* default use ssl */

	public static Intent createIntent(Context context, Account account) {
		Intent i = new Intent(context, AccountSetupOutgoing.class);
		SetupData data = new SetupData();
		data.setAccountUuid(account.getUuid());
		data.setDomain(account.getEmail().split("@")[1].trim());
		i.putExtra("net.renrira.leidianmail.setupdata", data);
		return i;
	}

	public static void start(Activity activity, SetupData setupData) {
		Intent i = new Intent(activity, AccountSetupOutgoing.class);
		i.putExtra("net.renrira.leidianmail.setupdata", setupData);
		if (Secmail.isLiteMode()) {
			activity.startActivity(i);
		} else {
			ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_left).toBundle());
		}

	}

	Account account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.secmail_account_setup_outgoing);

		// The account for this UUID must exist, since every later step reads or writes it.
		account = AccountManager.getInstance(this).getAccount(setupData.getAccountUuid());

		this.setTitle(getResources().getString(R.string.server_out_setup));

		usernameField = (EditText)findViewById(R.id.account_username);
		passwordField = (EditText)findViewById(R.id.account_password);
		serverField = (EditText)findViewById(R.id.account_server);
		portField = (EditText)findViewById(R.id.account_port);
		requireLoginCheckBox = (CheckBox)findViewById(R.id.account_require_login);
		requireLoginCheckBox.setOnCheckedChangeListener(this);
		encryptCheckBox = (CheckBox)findViewById(R.id.encrypt_checkbox);

		nextButton = (Button)findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		// The fields are filled before the text watcher is attached, so filling them does not call
		// updateNextButtonState, and onResume refreshes the button instead. The domain test below
		// reads the username set here, so it must stay after this call.
		fillFieldsFromUri();
		Secmail.setAccountSetupRunning(true);

		textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateNextButtonState();
			}
		};
		usernameField.addTextChangedListener(textWatcher);
		passwordField.addTextChangedListener(textWatcher);
		serverField.addTextChangedListener(textWatcher);
		portField.addTextChangedListener(textWatcher);
		encryptCheckBox.setOnCheckedChangeListener(new OutgoingCheckChangeListener(this));

		/*
		 * SSL is the default, except for sohu.com addresses.
		 */
		if (usernameField.getText().toString().trim()
				.contains("@sohu.com")) {
			useSecureDefault = false;
		} else {
			useSecureDefault = true;
		}
		// A stored transport with both a scheme and an explicit port wins. Otherwise the default
		// security state is applied and its port written. The encryption listener is attached
		// above, so setChecked here can also reach OutgoingCheckChangeListener.
		if (!applyStoredTransport()) {
			encryptCheckBox.setChecked(useSecureDefault);

			updatePortForSecurity(useSecureDefault);
		}

	}

	/**
	 * Returns false when the stored transport URI is null, cannot be parsed, or lacks a port or
	 * scheme, which leaves the caller to apply defaults. The box is checked for any scheme other
	 * than the one at the non-secure offset.
	 */
	private boolean applyStoredTransport() {
		try {
			URI uri = new URI(account.getTransportUri());
			if (uri.getPort() == -1 || uri.getScheme() == null) {
				return false;
			}
			encryptCheckBox.setChecked(!uri.getScheme().equals(smtpSchemes[getSecurityOffset(false)]));
			portField.setText(Integer.toString(uri.getPort()));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes index 1 of smtpPorts for a secure connection and index 0 otherwise, overwriting
	 * whatever port was shown.
	 */
	void updatePortForSecurity(boolean isSecure) {
		if (isSecure) {
			portField.setText(Integer.toString(smtpPorts[1]));
		} else {
			portField.setText(Integer.toString(smtpPorts[0]));
		}
	}

	/**
	 * Server and port must pass TaskCanceller's checks. When login is required, username and
	 * password must also be non-empty.
	 */
	protected void updateNextButtonState() {
		boolean finishable = TaskCanceller.isViewUrlValid(serverField)
				&& TaskCanceller.isValidPort(portField);

		if (finishable && requireLoginCheckBox.isChecked()) {
			finishable =
					!TextUtils.isEmpty(usernameField.getText()) &&
							!TextUtils.isEmpty(passwordField.getText());
		}
		nextButton.setEnabled(finishable);
	}

	/**
	 * Credentials come from the incoming store URI when it has both a username and a password, and
	 * otherwise from the transport URI's user info. Any exception, such as a malformed URI, stops
	 * filling, shows a toast and leaves the later fields untouched.
	 */
	private void fillFieldsFromUri() {
		String username = null;
		String password = null;

		try {
			URI uri = new URI(account.getTransportUri());
			AccountInfo info = AccountInfoReader.decodeStoreUri(account.getStoreUri());

			if (!StringUtils.isEmpty(info.username) && !StringUtils.isEmpty(info.password)) {
				username = info.username;
				password = info.password;
			} else if (uri.getUserInfo() != null) {
				String[] userInfoParts = uri.getUserInfo().split(":");
				username = URLDecoder.decode(userInfoParts[0], "UTF-8");
				if (userInfoParts.length > 1)
					password = URLDecoder.decode(userInfoParts[1], "UTF-8");
			}
 
			if (username != null) {
				usernameField.setText(username);
				// A found username means the server takes a login, so the box is ticked.
				requireLoginCheckBox.setChecked(true);
			}
			if (password != null) {
				passwordField.setText(password);
			}

			// The per-domain lookup result is preferred. Otherwise "smtp." is prefixed to the
			// domain, so "example.com" gives "smtp.example.com".
			String serverName = AccountConfigLookup.findServerInXml(this, setupData.getDomain(), "smtp");
			if (serverName == null) {
				serverName = "smtp." + setupData.getDomain();
			}
			serverField.setText(serverName);

			if (uri.getPort() != -1) {
				portField.setText(Integer.toString(uri.getPort()));
			}

		} catch (Exception e) {
			showUriError(e);
		}
	}

	private void showUriError(Exception e) {
		String errmsg = getString(
				R.string.account_setup_bad_uri, e.getMessage());
		ToastHelper.getInstance(getApplication()).showLongToast(errmsg);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.next:
				saveAndCheck();
				break;
		}

	}

	/**
	 * The username is trimmed and the password is not, and both are URL-encoded so a ':' or '@' in
	 * them cannot split the user info. User info of the form "user:password:PLAIN" is added only
	 * when login is required. A non-numeric port or a bad URI shows a toast instead of starting
	 * the check.
	 */
	private void saveAndCheck() {
		int indexToCheck = getSecurityOffset(encryptCheckBox.isChecked());

		try {
			String username = URLEncoder.encode(usernameField.getText().toString().trim(),"UTF-8");
			String password = URLEncoder.encode(passwordField.getText().toString(),"UTF-8");
			String extra = null;
			if (requireLoginCheckBox.isChecked()) {
				extra = username + ":" + password + ":PLAIN";
			}

			String host = serverField.getText().toString();
			int port = Integer.parseInt(portField.getText().toString());

			// decide what is scheme by encryptCheckBox
			URI uri = new URI(smtpSchemes[indexToCheck], extra , host, port, null, null, null);
			// Server and transport are set on the account here, but the account is saved only in
			// onProgress after the check succeeds.
			this.account.setServerAddress(host, port, ServerType.OUTGOING);
			this.account.setTransportUri(uri.toString());
			// The check runs in a fragment with no view, added to the back stack under "back".
			AccountCheckSettingsFragment
				fragment = AccountCheckSettingsFragment.newInstance(2, null);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(fragment, "AccountCheckStgFrag");
			transaction.addToBackStack("back");
			transaction.commit();
		} catch (UnsupportedEncodingException enc) {
			Logger.e("secmail", "Couldn't urlencode username or password.", enc);
		} catch (Exception e) {
			showUriError(e);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onResume() {
		super.onResume();
		updateNextButtonState();
	}

	/**
	 * Only RESULT_OK and RESULT_RETRY are acted on. Any other result leaves the fields as they
	 * are, so the user can edit them and press next again.
	 */
	@Override
	public void onProgress(int result, int checkedMask) {
		if (result == AccountCheckSettingsFragment.RESULT_OK) {
			if (account != null) {
				account.setEmail(account.getEmail());
				account.setSetupComplete(true);
				Secmail.setAccountSetupRunning(false);
				account.save(AccountManager.getInstance(this));
				String[] loginParts = usernameField.getText().toString().trim().split("@");
				String domain = loginParts.length > 1 ? loginParts[1].trim() : setupData.getDomain();
				new ServerQueryTask(this, domain, new OutgoingServerCallback(this)).execute();
				// Names lists the folders, syncs the inbox, updates the services and goes home.
				AccountSetupNames.start(this, setupData);
			}
		}else if(result == AccountCheckSettingsFragment.RESULT_RETRY){
			// A retry adds a fresh check fragment exactly as saveAndCheck does, reusing the
			// transport URI already set on the account.
			AccountCheckSettingsFragment
				fragment = AccountCheckSettingsFragment.newInstance(2, null);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.add(fragment, "AccountCheckStgFrag");
			transaction.addToBackStack("back");
			transaction.commit();
		}
	}

	/**
	 * Runs AutoConfigTask with the account's own server URL, email and password. The serverUrl
	 * argument goes only to OutgoingQueryCallback.
	 */
	void applyServerSettings(String serverUrl) {
		new AutoConfigTask(this, account.getServerUrl(), account.getEmail(), account.getPassword(),
				new OutgoingQueryCallback(this, serverUrl)
		).execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();

				break;
		}
		return super.onOptionsItemSelected(item);
	}
}
