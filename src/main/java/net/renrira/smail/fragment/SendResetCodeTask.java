/*
 * Asks the IBC engine to send a password-reset code for the account in params[0], then updates the
 * reset dialog's send button. On success it toasts and starts a ResendCodeTimer that counts down
 * 120 s in 1 s steps. On failure it toasts the error text left in the fragment's resultText, or a
 * generic failure string when that is empty, and restores the button at once.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.view.ToastHelper;

/**
 * IBC请求发送重置密码验证码
 * 
 */
class SendResetCodeTask extends AsyncTask<String, Void, Integer> {
		SendResetCodeTask(IbcResetPasswordDialogFragment inFragment) {
			this.fragment = inFragment;
		}

		final IbcResetPasswordDialogFragment fragment;

		protected Integer requestResetCode(String... params) {
			int result;
			try {
				IbcUtil ibcUtil = IbcUtil.getInstance();
				if (ibcUtil == null) {
					fragment.resultText = "安全引擎初始化失败";
					result = 0;
				} else {
					// params must hold at least the account at index 0.
					ibcUtil.startTwoFactorAuth(params[0], "", 0, 8, "", "");
					result = 1;
				}
			} catch (SecEngineException e1) {
				fragment.resultText = e1.getMessage();
				// Result codes: 1 success, 0 engine unavailable, otherwise the engine status.
				result = e1.getStatus();
			}
			return result;
		}

		protected void handleSendCodeResult(Integer result) {
			super.onPostExecute(result);
			// On success the button stays locked until ResendCodeTimer releases it.
			if (result.intValue() == 1) {
				ToastHelper.getInstance(fragment.getActivity()).showShortToastResId(
						R.string.send_code_success);
				ResendCodeTimer timer = new ResendCodeTimer(fragment, 120000,
						1000);
				timer.start();
			} else {
				if (TextUtils.isEmpty(fragment.resultText)) {
					ToastHelper.getInstance(fragment.getActivity()).showShortToastResId(
							R.string.send_code_fail);
				} else {
					ToastHelper.getInstance(fragment.getActivity()).showShortToast(
							fragment.resultText);
				}
				fragment.sendCodeButton.setEnabled(true);
				fragment.sendCodeButton.setBackgroundResource(
						R.drawable.send_code_normal);
				fragment.sendCodeButton.setText(R.string.send_code);
			}

		}

		@Override
		protected Integer doInBackground(String... params) {
			return requestResetCode(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleSendCodeResult(result);
		}
	}
