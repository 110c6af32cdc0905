/*
 * Resets an IBC password in the background with a verification code, using one of two engine calls
 * chosen by mode. The task and IbcResetPasswrodTaskFragment share resultMessage: the background
 * step writes error text there, and the UI step passes it on with the result. onPreExecute shows a
 * progress dialog whose callback is the fragment. handleResetResult dismisses that dialog by the
 * same tag, removes the fragment and calls onResetResult.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;

/**
 * IBC请求重置密码，使用两种模式
 * 
 */
class ResetPasswordTask extends AsyncTask<Void, Void, Integer> {

	public ResetPasswordTask(IbcResetPasswrodTaskFragment inFragment,
			String account, String tempPwd, String code, String bankid,
			int mode) {
		this.fragment = inFragment;
		this.account = account;
		this.newPassword = tempPwd;
		this.code = code;
		this.extra = bankid;
		this.mode = mode;
	}

	private String account;
	private String code;
	private String newPassword;
	private String extra;
	private int mode;
	final IbcResetPasswrodTaskFragment fragment;

	protected Integer runResetPassword(Void... params) {
		int result;
		try {
			IbcUtil ibcUtil = IbcUtil.getInstance();
			if (ibcUtil == null) {
				fragment.resultMessage = "安全引擎初始化失败";
				result = 0;
			} else {
				// Mode 1 calls resetPasswordByAuthCode. Mode 8 calls the Ex variant, which also
				// takes extra, the bankid passed to the constructor.
				switch (mode) {
				case 1:
					ibcUtil.resetPasswordByAuthCode(account, newPassword, 1,
							"", code);
					break;
				case 8:
					ibcUtil.resetPasswordByAuthCodeEx(account, newPassword, 1,
							"", code, 8, "", extra);
					break;

				default:
					break;
				}
				// Returning without an exception counts as success, 1, and leaves resultMessage as
				// the fragment had it.
				result = 1;
			}

		} catch (SecEngineException e1) {
			// Codes: 0 means the engine is unavailable; otherwise the engine status is used.
			fragment.resultMessage = e1.getMessage();
			result = e1.getStatus();
		}
		return result;
	}

	protected void handleResetResult(Integer result) {
		super.onPostExecute(result);

		if (fragment.activity == null || fragment.isDetached()) {
			return;
		}

		// This local shadows the field, so the task's fragment is reached as this.fragment.
		ProgressDialogFragment fragment = (ProgressDialogFragment) this.fragment.activity
				.getFragmentManager().findFragmentByTag(
						"tag_reset_password_process_dialog");
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}

		this.fragment.activity.getFragmentManager().beginTransaction()
				.remove(this.fragment).commitAllowingStateLoss();

		// The fragment is already removed. A null callback target just skips the report.
		ResetPasswordCallback callback = this.fragment.getCallbackTarget();
		if (callback != null) {
			callback.onResetResult(result, this.fragment.resultMessage);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return runResetPassword(params);
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleResetResult(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		if (this.fragment.activity == null || this.fragment.isDetached()) {
			return;
		}

		ProgressDialogFragment fragment = ProgressDialogFragment.newInstance(
				"", this.fragment.getString(R.string.ibc_reset_process));
		fragment.setCallback(this.fragment);
		fragment.show(this.fragment.activity.getFragmentManager(),
				"tag_reset_password_process_dialog");
	}
}
