/*
 * Counts down the reset dialog's send-code button. Each tick shows the whole seconds left before a
 * resend; on finish the button is re-enabled with its normal background and label.
 */
package net.renrira.smail.fragment;

import android.os.CountDownTimer;

import net.renrira.smail.R;

/**
 * 重发IBC验证码计时器
 * 
 */
class ResendCodeTimer extends CountDownTimer {
	final IbcResetPasswordDialogFragment fragment;

	public ResendCodeTimer(IbcResetPasswordDialogFragment inFragment,
			long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.fragment = inFragment;
	}

	@Override
	public void onFinish() {
		fragment.sendCodeButton.setEnabled(true);
		fragment.sendCodeButton
				.setBackgroundResource(R.drawable.send_code_normal);
		fragment.sendCodeButton.setText(R.string.send_code);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, e.g. 119400 ms shows 119.
		fragment.sendCodeButton.setText(millisUntilFinished / 1000 + "秒后重发");
	}

}
