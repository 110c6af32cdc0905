/*
 * Shows an account's mail security settings: two image toggles for signing and encryption, and a
 * certificate row whose text and click action depend on Secmail's security type. Under "ibc", a
 * click on that row either opens a password-change dialog or starts a chain of judge, login,
 * register-request and two-factor steps. Each step runs in a headless task fragment that is found
 * or added by tag, and its outcome arrives through one of the callback methods here, which opens
 * the next dialog or shows a toast. Dialogs are tagged "dialog" plus their id, and one requested
 * while paused is held until onResume. Toggled flags are written into the Account and saved in
 * onPause.
 */
package net.renrira.smail.activity.setup;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.Secmail;
import net.renrira.smail.activity.K9Activity;
import net.renrira.smail.crypto.CertManager;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.fragment.ChangeIbcPasswdListener;
import net.renrira.smail.fragment.ChangeIbcPasswdTaskFragment;
import net.renrira.smail.fragment.ChangeIbcPasswordDialog;
import net.renrira.smail.fragment.CustomAlertDialog;
import net.renrira.smail.fragment.IBCRegisterJudgeFragment;
import net.renrira.smail.fragment.IbcCredentialsCallback;
import net.renrira.smail.fragment.IbcInfoCallback;
import net.renrira.smail.fragment.IbcLoginCallback;
import net.renrira.smail.fragment.IbcLoginServerDialogFragment;
import net.renrira.smail.fragment.IbcLoginTaskFragment;
import net.renrira.smail.fragment.IbcPasswdSubmitListener;
import net.renrira.smail.fragment.IbcRegisterCallback;
import net.renrira.smail.fragment.IbcRegisterTaskFragment;
import net.renrira.smail.fragment.LoginResultListener;
import net.renrira.smail.fragment.ProgressDialogFragment;
import net.renrira.smail.fragment.ProgressDialogListener;
import net.renrira.smail.fragment.RegisterIbcDialogFragment;
import net.renrira.smail.fragment.RegisterIbcDialogListener;
import net.renrira.smail.fragment.RegisterJudgeListener;
import net.renrira.smail.fragment.RegisterRequestIbcDialogFragment;
import net.renrira.smail.fragment.StartTwoFactorDialogFrament;
import net.renrira.smail.fragment.StartTwoFactorTaskFragment;
import net.renrira.smail.fragment.TwoFactorResultListener;
import net.renrira.smail.helper.NetworkHelper;
import net.renrira.smail.view.ToastHelper;

public class MailboxSecuritySetupActivity extends K9Activity implements View.OnClickListener,
		RegisterJudgeListener, IbcLoginCallback, LoginResultListener, IbcRegisterCallback,
		ProgressDialogListener, RegisterIbcDialogListener, IbcCredentialsCallback,
		IbcInfoCallback,TwoFactorResultListener,ChangeIbcPasswdListener, IbcPasswdSubmitListener {

	public static final int twoFactorTriggerCode = 3;
	/**
	 * Tags under which task fragments are added and later looked up, so a repeated request reuses
	 * the attached fragment instead of adding a second one.
	 */
	private final static String ibcTaskFragmentTag = "ibc_task_fragment";
	private final static String ibcRegisterFragmentTag = "ibc_register_fragment";
	private final static String ibcJudgeTaskFragmentTag = "ibc_judeg_task_fragment";
	/**
	 * Dialog ids; showDialogFragment tags each dialog "dialog" plus its id, so DIALOG_IBC_LOGIN
	 * gives "dialog5", and a dialog whose tag is already attached is not shown again.
	 */
	private static final int DIALOG_CHANGE_IBC_PASSWORD = 4;
	private static final int DIALOG_IBC_LOGIN = 5;
	private static final int DIALOG_REGISTER_IBC = 6;
	private static final int DIALOG_REGISTER_REQUEST_IBC = 7;
	Account account;
	ImageView signatureSetupSwitch;
	ImageView encryptSetupSwitch;
	TextView certificateStatusText;
	RelativeLayout signatureAlwaysRow;
	RelativeLayout encryptAlwaysRow;
	private final static int DIALOG_TWO_FACTOR = 8;
	/**
	 * 账号是否开启电子签名
	 */
	private boolean signatureEnabled;
	/**
	 * 账号是否开启加密签名
	 */
	private boolean encryptEnabled;
	/**
	 * Built in onCreate from the account's uuid and email domain, and handed to the
	 * certificate-applying screen when the security type is not "ibc".
	 */
	private SetupData setupData;

	private IbcRegisterTaskFragment registerTask;
	private IbcLoginTaskFragment loginTask;
	private IBCRegisterJudgeFragment judgeTask;
	private StartTwoFactorTaskFragment twoFactorTask;
	public final static String FETCHING_OK_DIALOG_TAG = "FetchingOkDialog";
	private ChangeIbcPasswdTaskFragment changePasswdTask;

	/**
	 * Looks the view up again by id, so callers may pass a clicked view's id or a switch field's
	 * id; true shows the open drawable, false the closed one.
	 */
	private void updateSwitch(int resId, boolean boo) {
		ImageView iv = (ImageView) findViewById(resId);
		if (boo)
			iv.setImageResource(R.drawable.bg_setting_switch_open);
		else
			iv.setImageResource(R.drawable.bg_setting_switch_close);
	}

	public static void start(Context context, final String uuid) {
		Intent intent = new Intent();
		intent.setClass(context, MailboxSecuritySetupActivity.class);
		intent.putExtra("uuid", uuid);
		context.startActivity(intent);
	}

	/**
	 * An attached login fragment is reused by calling startLogin with the new credentials;
	 * otherwise a new fragment receives them as arguments and is added under ibcTaskFragmentTag.
	 */
	private void startLoginTask(String userId, String password) {
		FragmentManager fm = getFragmentManager();
		loginTask = (IbcLoginTaskFragment) fm.findFragmentByTag(ibcTaskFragmentTag);
		if (loginTask == null) {
			loginTask = new IbcLoginTaskFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putString("password", password);
			loginTask.setArguments(bundle);
			fm.beginTransaction().add(loginTask, ibcTaskFragmentTag).commit();
		} else
			loginTask.startLogin(userId, password);
	}

	@SuppressLint("NewApi")
	private void refreshCertificateStatus() {

		// The row text doubles as state, because handleCertificateInstall reads it back. The
		// always-encrypt row is visible only when the account has an IBC login for its email under
		// "ibc", or a private key under the other type.
		if (Secmail.getSecurityType().equals("ibc")) {
			IbcUtil ibcutil = IbcUtil.getInstance();
			if (ibcutil != null && ibcutil.isLoggedIn(account.getEmail())) {
				certificateStatusText.setText(R.string.ibc_change_password);
				encryptAlwaysRow.setVisibility(View.VISIBLE);
			} else {
				certificateStatusText.setText(R.string.mailbox_security_setup_install_ibc);
				encryptAlwaysRow.setVisibility(View.GONE);
			}
		} else {
			if (CertManager.hasPrivateKey(account.getEmail())) {
				certificateStatusText.setText(R.string.mailbox_security_setup_reinstall_des);
				encryptAlwaysRow.setVisibility(View.VISIBLE);
			} else {
				certificateStatusText.setText(R.string.mailbox_security_setup_install_desc);
				encryptAlwaysRow.setVisibility(View.GONE);
			}
		}

	}

	private void showDialogById(int dialogId) {
		showDialogFragment(dialogId, null);
	}

	private void handleCertificateInstall() {
		// Compares the displayed text with the change-password string, so the choice depends on
		// refreshCertificateStatus having set it, which happens in onStart and after a successful
		// login.
		if (certificateStatusText.getText().toString()
				.equals(getString(R.string.ibc_change_password))) {
			showDialogById(DIALOG_CHANGE_IBC_PASSWORD);
		} else {
			startIbcSetup();
		}
	}

	private void dismissDialogFragment(int dialogId) {
		String dialogFragmentTag = "dialog" + dialogId;
		FragmentManager fragmentManager = getFragmentManager();
		DialogFragment fragment = (DialogFragment) fragmentManager
				.findFragmentByTag(dialogFragmentTag);
		// Allowing state loss lets a result that arrives after the state is saved still close the
		// dialog, instead of throwing as a plain dismiss would.
		if (fragment != null)
			fragment.dismissAllowingStateLoss();
	}

	/**
	 * Same find-or-add pattern as the login task; the account uuid is passed under the "userId"
	 * key.
	 */
	private void startJudgeTask() {
		FragmentManager fm = getFragmentManager();
		judgeTask = (IBCRegisterJudgeFragment) fm.findFragmentByTag(ibcJudgeTaskFragmentTag);
		if (judgeTask == null) {
			judgeTask = new IBCRegisterJudgeFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userId", account.getUuid());
			judgeTask.setArguments(bundle);
			fm.beginTransaction().add(judgeTask, ibcJudgeTaskFragmentTag).commit();
		} else
			judgeTask.startJudgeTask();
	}

	/**
	 * missingCodes is used only by DIALOG_TWO_FACTOR; every other caller passes null. An unknown
	 * id builds no fragment, so nothing is shown.
	 */
	private void showDialogFragment(int dialogId, String missingCodes) {
		String dialogFragmentTag = "dialog" + dialogId;
		FragmentManager fragmentManager = getFragmentManager();
		DialogFragment fragment = (DialogFragment) fragmentManager
				.findFragmentByTag(dialogFragmentTag);
		if (fragment == null) {
			switch (dialogId) {
			case DIALOG_CHANGE_IBC_PASSWORD:
				// Ibc修改密码界面
				fragment = ChangeIbcPasswordDialog.newInstance(account.getEmail());
				break;
			case DIALOG_IBC_LOGIN:
				fragment = IbcLoginServerDialogFragment.newInstance(account.getEmail(), true); // ibc登录界面
				break;
			case DIALOG_REGISTER_IBC:
				// Ibc注册界面
				fragment = RegisterIbcDialogFragment.newInstance(account.getEmail());
				break;
			case DIALOG_REGISTER_REQUEST_IBC:
				fragment = RegisterRequestIbcDialogFragment.newInstance(account.getUuid()); // ibc注册申请界面
				break;
			case DIALOG_TWO_FACTOR:
				// ibc二次验证界面
				fragment = StartTwoFactorDialogFrament.newInstance(account.getUuid(), missingCodes);
				break;
			default:
				break;
			}
			// 暂停时先记下对话框，onResume 时再显示
			if (fragment != null && !paused) {
				fragment.show(getFragmentManager(), dialogFragmentTag);
			} else if (paused) {
				pendingDialogId = dialogId;
				pendingMissingCodes = missingCodes;
			}
		}
	}

	@Override
	public void onRegisterJudged(int resultCode) {
		// Any other code leaves the screen unchanged. startIbcSetup also calls this with 1 for
		// accounts that are already registered.
		switch (resultCode) {
		case 1:
			// ibc不需注册，进行正常登录
			showDialogById(DIALOG_IBC_LOGIN);
			break;
		case 3:
			// ibc不需注册，进行二次验证
			showDialogById(DIALOG_TWO_FACTOR);
			break;
		case 2:
			// ibc需进行注册
			showDialogById(DIALOG_REGISTER_REQUEST_IBC);
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoginResult(int resultCode, String errMsg) {
		// The progress dialog is closed before any branch runs, so a retry dialog opened below
		// does not appear behind it. Code 0 reuses the password-change success message.
		NetworkHelper.dismissProgress(this);
		if (resultCode == 0) {
			ToastHelper.getInstance(this).showShortToastResId(R.string.change_ibc_passwd_success);
		} else if (resultCode == 1) { // 登录成功，下载密钥成功
			ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_download_success);
			if (account != null) {
				// Clearing the flag and refreshing switches the row to the change-password text,
				// so the next click on the row opens that dialog.
				account.setIbcLoginRequired(false);
			}
			refreshCertificateStatus();
		} else {
			switch (resultCode) {
			case 33:
				// 用户未验证
				ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_user_not_validate);
				break;

			case 22:
				// 密码错误，重新登录
				ToastHelper.getInstance(this).showShortToastResId(R.string.ibc_password_error);
				showDialogById(DIALOG_IBC_LOGIN);
				break;

			case 20:
				// 账号未注册，跳转到注册页面
				showDialogById(DIALOG_REGISTER_IBC);
				break;
			default:
				// Unlisted codes show the errMsg text exactly as received.
				ToastHelper.getInstance(this).showShortToast(errMsg);
				break;
			}
		}

	}

	@Override
	public void onError(String errMsg) {
		// Any credentials error falls back to the registration request dialog.
		showDialogById(DIALOG_REGISTER_REQUEST_IBC);
	}

	@Override
	public void onLogin(String userId, String password) {
		startLoginTask(userId, password);

	}

	@Override
	public void onLoginWithCode(String userId, String password, String guid) {
		FragmentManager fm = getFragmentManager();
		registerTask = (IbcRegisterTaskFragment) fm.findFragmentByTag(ibcRegisterFragmentTag);
		if (registerTask == null) {
			registerTask = new IbcRegisterTaskFragment();
			Bundle bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putString("password", password);
			bundle.putString("guid", guid);
			registerTask.setArguments(bundle);
			fm.beginTransaction().add(registerTask, ibcRegisterFragmentTag).commit();
		} else
			registerTask.startRegister(userId, password, guid);
	}

	@Override
	public void onLoginWithKey(String userId, String password, Decryptor decryptor) {

	}

	/**
	 * Each progress dialog tag maps to the task it cancels. The task is found by its fragment's
	 * tag, so a recreated activity cancels it too. Tags not listed here are ignored.
	 */
	@Override
	public void onProgressDialogDismissed(ProgressDialogFragment fragment) {
		String tag = fragment.getTag();
		if (tag.equals("change_ibc_passwd_process_dialog")) {
			changePasswdTask = (ChangeIbcPasswdTaskFragment) getFragmentManager().findFragmentByTag("tag_change_ibc_passwd_task_fragment");
			if (changePasswdTask != null)
				changePasswdTask.cancelTask();
		} else if (tag.equals("ibc_register_judge")) {
			judgeTask = (IBCRegisterJudgeFragment) getFragmentManager().findFragmentByTag(ibcJudgeTaskFragmentTag);
			if (judgeTask != null)
				judgeTask.cancelJudgeTask();
		} else if (tag.equals("ibc_start_two_factor_dialog")) {
			twoFactorTask = (StartTwoFactorTaskFragment) getFragmentManager().findFragmentByTag("start_two_factor_task_fragment");
			if (twoFactorTask != null)
				twoFactorTask.cancelVerifyTask();
		} else if (tag.equals("ibc_login_process_dialog")) {
			loginTask = (IbcLoginTaskFragment) getFragmentManager().findFragmentByTag(ibcTaskFragmentTag);
			if (loginTask != null)
				loginTask.cancelLoginTasks();
		} else if (tag.equals("register_ibc_process_dialog")) {
			registerTask = (IbcRegisterTaskFragment) getFragmentManager().findFragmentByTag(ibcRegisterFragmentTag);
			if (registerTask != null)
				registerTask.cancelRegister();
		}
	}

	/**
	 * Does nothing unless the security type is "ibc" and IbcUtil returns an instance. Registered
	 * accounts skip the judge task and go straight to the login dialog.
	 */
	public void startIbcSetup() {
		if (Secmail.getSecurityType().equals("ibc")) {
			IbcUtil ibcutil = IbcUtil.getInstance();
			if (ibcutil != null) {
				if (account.isIbcRegistered()) {
					onRegisterJudged(1);
				} else {
					startJudgeTask();
				}
			}
		}
	}

	@Override
	public void onIbcRegisterResult(int resultCode, String msg) {
		NetworkHelper.dismissProgress(this);
		// Code 3 passes msg on as the missing codes for the two-factor dialog; for unlisted codes
		// msg is instead shown as a toast.
		switch (resultCode) {
		case 1:
			// 服务器确认提交成功之后
			FragmentManager fm = getFragmentManager();
			String title = getResources().getString(R.string.ibc_register_success_title);
			String body = getResources().getString(R.string.ibc_register_success_detail);
			String ok = getResources().getString(R.string.ibc_register_ok_title);

			DialogFragment cad = CustomAlertDialog.newInstance(3, title, body, ok);
			// Added with commitAllowingStateLoss so a result that arrives after the state is saved
			// still posts the notice instead of throwing.
			fm.beginTransaction().add(cad, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();
			break;
		case 2:
			// 注册超时
			ToastHelper.getInstance(this).showLongLocalizedToastResId(R.string.ibc_register_check_time_out);
			break;
		case 3:
			showDialogFragment(DIALOG_TWO_FACTOR, msg);
			break;
		default:
			ToastHelper.getInstance(this).showShortToast(msg);
			break;
		}
	}

	@Override
	public void onSubmit(String userId, String oldPasswd, String newPasswd) {
		FragmentManager fm = getFragmentManager();
		// The bundle is filled only when a new fragment is created; a reused fragment gets the
		// values through startTask.
		Bundle bundle = null;
		changePasswdTask = (ChangeIbcPasswdTaskFragment) fm
				.findFragmentByTag("tag_change_ibc_passwd_task_fragment");
		if (changePasswdTask == null) {
			changePasswdTask = new ChangeIbcPasswdTaskFragment();
			bundle = new Bundle();
			bundle.putString("userId", userId);
			bundle.putString("oldPasswd", oldPasswd);
			bundle.putString("newPasswd", newPasswd);
			changePasswdTask.setArguments(bundle);
			fm.beginTransaction().add(changePasswdTask, "tag_change_ibc_passwd_task_fragment")
					.commit();
		} else
			changePasswdTask.startTask(userId, oldPasswd, newPasswd);
	}

	@Override
	public void onTwoFactorResult(int resultCode, String msg) {
		NetworkHelper.dismissProgress(this);
		switch (resultCode) {
		case 1:
			// 服务器确认提交成功之后
			dismissDialogFragment(DIALOG_TWO_FACTOR);
			FragmentManager fm1 = getFragmentManager();
			String title1 = getResources().getString(R.string.ibc_register_success_title);
			String body1 = getResources().getString(R.string.ibc_register_success_detail);
			String ok1 = getResources().getString(R.string.ibc_register_ok_title);

			DialogFragment cad1 = CustomAlertDialog.newInstance(3, title1, body1, ok1);
			fm1.beginTransaction().add(cad1, FETCHING_OK_DIALOG_TAG).commitAllowingStateLoss();
			break;
		default:
			ToastHelper.getInstance(this).showShortToast(msg);
			break;
		}
	}

	@Override
	public void onIbcInfo(String user, String password, String phone, String code) {
		FragmentManager fm = getFragmentManager();
		twoFactorTask = (StartTwoFactorTaskFragment) fm.findFragmentByTag("start_two_factor_task_fragment");
		if (twoFactorTask == null) {
			twoFactorTask = new StartTwoFactorTaskFragment();
			Bundle bundle = new Bundle();
			bundle.putString("account_uuid", account.getUuid());
			bundle.putString("user", user);
			bundle.putString("password", password);
			bundle.putString("phone", phone);
			bundle.putString("code", code);
			twoFactorTask.setArguments(bundle);
			fm.beginTransaction().add(twoFactorTask, "start_two_factor_task_fragment").commit();
		} else
			twoFactorTask.startVerifyTask(user, password, phone, code);
	}

	@Override
	public void onPasswdChangeResult(int resultCode, String msg) {
		NetworkHelper.dismissProgress(this);
		switch (resultCode) {
		case 1:
			// 修改密码成功后
			ToastHelper.getInstance(this).showShortToastResId(R.string.change_ibc_passwd_success);
			break;
		default:
			ToastHelper.getInstance(this).showShortToast(msg);
			// On failure the message is shown and the change-password dialog reopened for another
			// try; if that dialog is still attached under its tag, no second one is added.
			showDialogById(DIALOG_CHANGE_IBC_PASSWORD);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.settings_signature_setup:
			// Each tap flips the cached flag, writes it to the Account and redraws the switch; the
			// Account is persisted later, in onPause.
			signatureEnabled = !signatureEnabled;
			account.setSignatureEnabled(signatureEnabled);
			updateSwitch(v.getId(), signatureEnabled);
			break;
		case R.id.settings_encrypt_setup:
			encryptEnabled = !encryptEnabled;
			account.setEncryptEnabled(encryptEnabled);
			account.setSignatureEnabled(signatureEnabled);
			updateSwitch(v.getId(), encryptEnabled);
			break;
		// Under S/MIME the row applies for the account's certificate.
		case R.id.settings_certificate_install:
			if (Secmail.getSecurityType().equals("ibc")) {
				handleCertificateInstall();
			} else {
				AccountSetupApplyingCertificate.start(this, setupData);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * -1 means no dialog is waiting; showDialogFragment sets it while paused and onResume consumes
	 * it.
	 */
	private int pendingDialogId = -1;
	private String pendingMissingCodes;
	/**
	 * True between onPause and onResume; it decides whether showDialogFragment shows a dialog now
	 * or defers it.
	 */
	private boolean paused = false;
	RelativeLayout certificateInstallRow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mailbox_security_setup);
		setTitle(getResources().getString(R.string.setup_title_security));
		Intent intent = this.getIntent();
		String accountUuid = intent.getStringExtra("uuid");
		account = AccountManager.getInstance(this).getAccount(accountUuid);

		certificateInstallRow = (RelativeLayout) findViewById(R.id.settings_certificate_install);
		signatureSetupSwitch = (ImageView) findViewById(R.id.settings_signature_setup);
		encryptSetupSwitch = (ImageView) findViewById(R.id.settings_encrypt_setup);
		certificateStatusText = (TextView) findViewById(R.id.secmail_certificate_install);
		signatureAlwaysRow = (RelativeLayout) findViewById(R.id.signature_always);
		encryptAlwaysRow = (RelativeLayout) findViewById(R.id.encrypt_always);
		// The switches start from the stored account flags, and onClick then keeps these fields
		// and the Account in step.
		signatureEnabled = account.isSignatureEnabled();
		encryptEnabled = account.isEncryptEnabled();
		updateSwitch(signatureSetupSwitch.getId(), signatureEnabled);
		updateSwitch(encryptSetupSwitch.getId(), encryptEnabled);
		certificateInstallRow.setOnClickListener(this);
		signatureSetupSwitch.setOnClickListener(this);
		encryptSetupSwitch.setOnClickListener(this);

		setupData = new SetupData();
		setupData.setAccountUuid(account.getUuid());
		// The domain is the text after the first '@' and before any next one, trimmed; an email
		// without '@' makes index 1 throw.
		String domain = account.getEmail().split("@")[1].trim();
		setupData.setDomain(domain);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving here persists the switch changes made on this screen each time it leaves the
		// foreground.
		account.save(AccountManager.getInstance(this));
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// paused is already false here, so the held dialog shows at once unless one with its tag
		// is attached; the held values are cleared after the call.
		if (pendingDialogId != -1) {
			showDialogFragment(pendingDialogId, pendingMissingCodes);
			pendingDialogId = -1;
			pendingMissingCodes = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshed on every start, so the row text and the always-encrypt row match the key state
		// each time the screen becomes visible.
		refreshCertificateStatus();
	}
}
