/*
 * Dialog that asks for the password of an IBC user id and hands it, with an optional Decryptor, to
 * the hosting activity as an IbcLoginCallback. The factories store the user id and a show-register
 * flag in the arguments and put the decryptor list into a static field, which onCreate searches
 * for an entry matching the user id. The forgot-password button starts or reuses a retained
 * IbcForgetPwdTaskFragment targeted at this dialog, and its result either opens the reset-password
 * dialog or shows a toast. A reset dialog requested after the state is saved is deferred to
 * onResume.
 */
package net.renrira.smail.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.renrira.smail.R;
import net.renrira.smail.Account;
import net.renrira.smail.AccountManager;
import net.renrira.smail.crypto.Decryptor;
import net.renrira.smail.helper.StringUtils;
import net.renrira.smail.view.ToastHelper;

public class IbcLoginServerDialogFragment extends DialogFragment implements View.OnClickListener,
		ForgetPwdResultListener {

	private static final String ARG_USER_ID = "userId";
	private static final String ARG_SHOW_REGISTER = "showRegister";
	private static final int MIN_PASSWORD_LENGTH = 6;
	private static final int MAX_PASSWORD_LENGTH = 16;
	private TextView userIdView;
	private EditText passwordInput;
	private Button finishButton;
	private Button cancelButton;
	private View registerInfoContainer;
	private TextView registerInfoView;
	private TextView messageView;
	private Button forgetButton;
	private Boolean showRegister;
	private IbcForgetPwdTaskFragment forgetPwdTask;
	/**
	 * Set in onSaveInstanceState and cleared in onResume; while true, showing the reset dialog is
	 * deferred through pendingDialogTag.
	 */
	private boolean paused = false;
	private String pendingDialogTag;
	private String resetAccount;

	String userId;
	private Account account;
	private Decryptor decryptor;
	/**
	 * Static, so it is shared by every instance and holds whatever the most recent factory call
	 * stored.
	 */
	private static List<Decryptor> decryptorList; 

	/*
	 * Factory method
	 */

	public static IbcLoginServerDialogFragment newInstance(String userId,
			boolean showRegister) {
		// Reset so a list left by an earlier newInstanceWithDecryptors call is not searched by
		// this instance.
		decryptorList = null;
		IbcLoginServerDialogFragment fragment = new IbcLoginServerDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		args.putBoolean(ARG_SHOW_REGISTER, showRegister);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public static IbcLoginServerDialogFragment newInstanceWithDecryptors(String userId,
			boolean showRegister, List<Decryptor> decryptors) {
		decryptorList = decryptors;
		IbcLoginServerDialogFragment fragment = new IbcLoginServerDialogFragment();

		Bundle args = new Bundle();
		args.putString(ARG_USER_ID, userId);
		args.putBoolean(ARG_SHOW_REGISTER, showRegister);
		fragment.setArguments(args);
		
		return fragment;
	}

	/**
	 * 显示重置密码对话框
	 * @param fragmentTag 对话框的fragment标签
	 */
	private void showResetPasswordDialog(String fragmentTag) {
		// Showing a dialog after onSaveInstanceState would commit a fragment transaction after the
		// state is saved, which FragmentManager rejects with an exception, so the tag is kept for
		// onResume instead.
		if (!paused) {
			
			DialogFragment dialogTest = (DialogFragment) getFragmentManager().findFragmentByTag("tag_reset_pwd_dialog_fragment");
			// A reset dialog already present under the fixed tag prevents a second one from being
			// added.
			if( dialogTest == null){
				IbcResetPasswordDialogFragment resetDialog = IbcResetPasswordDialogFragment.newInstance(account.getUuid(), resetAccount, 8);
				resetDialog.show(this.getFragmentManager(), fragmentTag);
			}
		} else {
			pendingDialogTag = fragmentTag;
		}
	}

	/**
	 * 密码合法性验证
	 */
	private boolean validatePassword() {
		// Length is checked after trimming, so 6 to 16 characters are accepted, while for example
		// "abc12" (5) or a 17-character entry is rejected with a toast.
		String password =passwordInput.getText().toString().trim();
		int passLength = password.length();
		Activity activity = this.getActivity();
		if (passLength < MIN_PASSWORD_LENGTH
				|| passLength > MAX_PASSWORD_LENGTH) {
			// The toast is shown only while attached to an activity.
			if(activity != null)
				ToastHelper.getInstance(getActivity()).showShortToastResId(R.string.ibc_password_strict);
			return false;
		}
		return true;
	}

	/**
	 * 开始找回密码流程
	 */
	private void startForgetPwdFlow() {

		FragmentManager fm = getFragmentManager();

		// A task fragment left from an earlier attempt is found by its tag and restarted rather
		// than adding a second one; in both branches its target points at this dialog so results
		// come back here.
		forgetPwdTask = (IbcForgetPwdTaskFragment) fm
				.findFragmentByTag(IbcForgetPwdTaskFragment.TASK_FRAGMENT_TAG);
		if (forgetPwdTask == null) {
			forgetPwdTask = new IbcForgetPwdTaskFragment();
			Bundle args = new Bundle();
			args.putString("account_uuid", account.getUuid());
			forgetPwdTask.setArguments(args);
			forgetPwdTask.setTargetFragment(this, 1);
			fm.beginTransaction()
					.add(forgetPwdTask, IbcForgetPwdTaskFragment.TASK_FRAGMENT_TAG).commit();
		} else {
			forgetPwdTask.setTargetFragment(this, 1);
			forgetPwdTask.startForgetPwdTask();
		}

	}

	/**
	 * Needs onCreateDialog to have run first, since that is where registerInfoContainer is
	 * assigned.
	 */
	public void hideRegisterInfo() {
		registerInfoContainer.setVisibility(View.GONE);
	}

	@Override
	public void onForgetPwdResult(int status, String resetAccount, String errMsg) {
		// Status 1 is treated as success; any other status shows errMsg, or a fallback text when
		// errMsg is null.
		switch (status) {
        case 1:
			this.resetAccount = resetAccount;
			showResetPasswordDialog("tag_reset_pwd_dialog_fragment");
			break;
        default:
			ToastHelper.getInstance(getActivity()).showShortToast(errMsg == null? "未知错误":errMsg);
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Dialog d = getDialog();
		// Requests that the soft keyboard is shown when the dialog window appears.
		d.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		String password = null;
		switch (v.getId()) {
		case R.id.cancle:
			this.dismiss();
			break;
		case R.id.finish:
			if (validatePassword()) {
				password = passwordInput.getText().toString().trim();
				if (password.length() == 0) {
					Activity activity = getActivity();
					if (activity != null) {
						ToastHelper.getInstance(activity)
								.showShortToastResId(R.string.password_empty_error);
					}
					break;
				}

				// The dialog is dismissed before the callback, and with no attached activity the
				// password is dropped without a login call.
				dismiss();
				IbcLoginCallback listener = (IbcLoginCallback) getActivity();
				if (listener != null) {
					// A matching decryptor found in onCreate selects the key-based login;
					// otherwise the plain user id and password login is used.
					if (decryptor == null) {
						listener.onLogin(userId, password);
					} else {
						listener.onLoginWithKey(userId, password, decryptor);
					}
				}
			}
			break;
		case R.id.txv_forget:
			//开始找回密码流程
			startForgetPwdFlow();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		userId = args.getString(ARG_USER_ID);
		showRegister = args.getBoolean(ARG_SHOW_REGISTER);
		account = AccountManager.getInstance(this.getActivity()).getAccountByUserId(userId);
		// The first entry whose member id equals the user id, ignoring case, wins; if the list has
		// no match, decryptor keeps its default null.
		if (decryptorList != null) {
			for (int i = 0; i < decryptorList.size(); i++) {
				if (decryptorList.get(i).getMemberId().equalsIgnoreCase(userId)) {
					decryptor = decryptorList.get(i);
					return;
				}
			}
		}else {
			decryptor = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view = LayoutInflater.from(this.getActivity()).inflate(
				R.layout.dialog_login_ibc_server, null);
		messageView = (TextView) view.findViewById(R.id.message_content);
		messageView.setText(R.string.ibc_login);
		userIdView = (TextView) view.findViewById(R.id.ibc_userId);
		passwordInput = (EditText) view.findViewById(R.id.ibc_password);
		finishButton = (Button) view.findViewById(R.id.finish);
		cancelButton = (Button) view.findViewById(R.id.cancle);
		registerInfoContainer = view.findViewById(R.id.register_info_container);
		registerInfoView = (TextView) view.findViewById(R.id.register_info);
		forgetButton = (Button) view.findViewById(R.id.txv_forget);

		if (showRegister) {
			SpannableString spannable = new SpannableString(
					"如果未注册，请点击这里进行注册");
			// Characters 7 up to, but not including, 11 of the text become the clickable part.
			spannable.setSpan(new DismissingClickSpan(this), 7, 11,
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			registerInfoView.setText(spannable);
			registerInfoView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			registerInfoContainer.setVisibility(View.GONE);
		}
		userIdView.setText(userId);
		passwordInput.getViewTreeObserver().addOnPreDrawListener(
				new ViewWidthAligner(this, view));
		finishButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		forgetButton.setOnClickListener(this);

		AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
				.setView(view).create();
		// Touching outside does not close this dialog.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        if (forgetPwdTask != null) {
        	// The task fragment is retained and may outlive this dialog, so its target is cleared
        	// to stop it calling back into a destroyed fragment.
        	forgetPwdTask.setTargetFragment(null, -1);
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if (!StringUtils.isEmpty(pendingDialogTag) ) {
			showResetPasswordDialog(pendingDialogTag);
			pendingDialogTag = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		paused = true;
	}

	
}
