/*
 * Requests a two-factor verification code from the IBC engine, then updates
 * StartTwoFactorDialogFrament. On success it toasts and starts a TwoFactorCodeTimer of 120 s in 1
 * s steps. On failure it toasts the stored error text, or a generic failure string when that is
 * empty, and at once unlocks the phone field and restores the send button.
 */
package net.renrira.smail.fragment;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrolor.api.SecEngineException;

import net.renrira.smail.R;
import net.renrira.smail.crypto.IbcUtil;
import net.renrira.smail.view.ToastHelper;

/**
 * 发送IBC两步验证验证码
 * 
 */
class SendTwoFactorCodeTask extends AsyncTask<String, Void, Integer> {
		SendTwoFactorCodeTask(StartTwoFactorDialogFrament inFragment) {
			fragment = inFragment;
		}

		final StartTwoFactorDialogFrament fragment;

		protected Integer requestTwoFactorCode(String... params) {
			int result;
			try {
				IbcUtil ibcUtil = IbcUtil.getInstance();
				if (ibcUtil == null) {
					// Error text is kept in the fragment's mobile field and read back as the toast
					// message.
					fragment.mobile = "安全引擎初始化失败";
					result = 0;
				} else {
					// params must hold three entries; they fill the first, second and fifth
					// arguments.
					ibcUtil.startTwoFactorAuth(params[0], params[1], 3, 8,
							params[2], "");
					result = 1;
				}
			} catch (SecEngineException e1) {
				fragment.mobile = e1.getMessage();
				result = e1.getStatus();
			}

			return result;
		}

		protected void handleTwoFactorCodeResult(Integer result) {
			super.onPostExecute(result);
			if (result.intValue() == 1) {
				ToastHelper.getInstance(fragment.getActivity()).showShortToastResId(
						R.string.send_code_success);
				TwoFactorCodeTimer timer = new TwoFactorCodeTimer(fragment,
						120000, 1000);
				timer.start();
			} else {
				if (TextUtils.isEmpty(fragment.mobile)) {
					ToastHelper.getInstance(fragment.getActivity()).showShortToastResId(
							R.string.send_code_fail);
				} else {
					ToastHelper.getInstance(fragment.getActivity()).showShortToast(
							fragment.mobile);
				}
				// On failure the phone field is unlocked as well, so the number can be edited
				// before sending again.
				fragment.phoneEdit.setEnabled(true);
				fragment.sendCodeButton.setEnabled(true);
				fragment.sendCodeButton.setBackgroundResource(
						R.drawable.send_code_normal);
				fragment.sendCodeButton.setText(R.string.send_code);
			}

		}

		@Override
		protected Integer doInBackground(String... params) {
			return requestTwoFactorCode(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleTwoFactorCodeResult(result);
		}
	}
