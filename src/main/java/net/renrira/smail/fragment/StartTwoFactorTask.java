/*
 * Binds a mobile number to the IBC key with a verification code in the background, then reports to
 * the activity. runStartTwoFactor calls setKeyProtection, then marks the account key-protected and
 * saves it. A SecEngineException skips both and leaves its message in the fragment's errorMessage,
 * which handleStartResult reads. onPreExecute shows a progress dialog under a fixed tag.
 * handleStartResult dismisses it, removes StartTwoFactorTaskFragment and calls onTwoFactorResult.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.AccountManager;
import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;

/**
 * IBC绑定手机开启两步验证
 * 
 */
class StartTwoFactorTask extends AsyncTask<Void, Void, Integer> {

	public StartTwoFactorTask(StartTwoFactorTaskFragment inFragment,
			String inUserId, String inPassword, String inMobile,
			String inCode) {
		this.fragment = inFragment;
		this.userId = inUserId;
		this.password = inPassword;
		this.mobile = inMobile;
		this.code = inCode;
	}

	private String userId;
	private String password;
	private String mobile;
	private String code;
	final StartTwoFactorTaskFragment fragment;

	protected Integer runStartTwoFactor(Void... params) {
		int result;
		try {
			IbcUtil ibcUtil = IbcUtil.getInstance();
			if (ibcUtil == null) {
				fragment.errorMessage = "安全引擎初始化失败";
				result = 0;
			} else {
				ibcUtil.setKeyProtection(userId, password, 0, 8, mobile,
						code);
				// The account is changed and saved on the background thread, and only after
				// setKeyProtection returns normally.
				fragment.account.setKeyProtected(true);
				fragment.account.save(AccountManager
						.getInstance(fragment.getActivity()));
				result = 1;
			}

		} catch (SecEngineException e1) {
			fragment.errorMessage = e1.getMessage();
			// Result codes: 1 success, 0 engine unavailable, otherwise the engine status.
			result = e1.getStatus();
		}

		return result;
	}

	protected void handleStartResult(Integer result) {
		super.onPostExecute(result);
		// With no activity, or with the fragment detached, nothing is dismissed, removed or
		// reported.
		if (fragment.activity == null || fragment.isDetached()) {
			return;
		}

		ProgressDialogFragment progressfagment = (ProgressDialogFragment) fragment.activity
				.getFragmentManager().findFragmentByTag(
						"ibc_start_two_factor_dialog");
		if (progressfagment != null) {
			progressfagment.dismissAllowingStateLoss();
		}
		fragment.activity.getFragmentManager().beginTransaction()
				.remove(fragment).commitAllowingStateLoss();

		// The instanceof check means a host without TwoFactorResultListener simply gets no report.
		if (fragment.activity instanceof TwoFactorResultListener) {
			TwoFactorResultListener cb = (TwoFactorResultListener) fragment.activity;
			cb.onTwoFactorResult(result, fragment.errorMessage);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		return runStartTwoFactor(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Integer result) {
		handleStartResult(result);
	}

	@Override
	protected void onPreExecute() {
		if (this.fragment.activity != null && !fragment.isDetached()) {
			ProgressDialogFragment progressfagment = ProgressDialogFragment
					.newInstance("", fragment.getString(R.string.ibc_bind_phone));
			progressfagment.show(fragment.activity.getFragmentManager(),
					"ibc_start_two_factor_dialog");
		}
		super.onPreExecute();
	}
}
