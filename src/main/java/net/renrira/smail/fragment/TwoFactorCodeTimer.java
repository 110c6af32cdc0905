/*
 * Counts down the two-factor dialog's send button, showing whole seconds left on each tick. On
 * finish it unlocks the phone field and restores the button's state, background and label.
 */
package net.renrira.smail.fragment;

import android.os.CountDownTimer;

import net.renrira.smail.R;

/**
 * IBC两步验证验证码倒计时
 * 
 */
class TwoFactorCodeTimer extends CountDownTimer {
	public TwoFactorCodeTimer(StartTwoFactorDialogFrament inFragment,
			long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.fragment = inFragment;
	}

	final StartTwoFactorDialogFrament fragment;

	@Override
	public void onFinish() {
		fragment.phoneEdit.setEnabled(true);
		fragment.sendCodeButton.setEnabled(true);
		fragment.sendCodeButton
				.setBackgroundResource(R.drawable.send_code_normal);
		fragment.sendCodeButton.setText(R.string.send_code);
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, e.g. 119400 ms shows 119.
		fragment.sendCodeButton
				.setText(millisUntilFinished / 1000 + "秒后重发");
	}

}
