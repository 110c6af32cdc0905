/*
 * Keeps a button in a countdown state and then re-arms it. Each tick rewrites the label with the
 * whole seconds left, placed between two resource strings. When the timer finishes, the button is
 * made clickable and enabled again and gets its final label.
 */
package net.renrira.smail.helper;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import net.renrira.smail.R;

final class ButtonCountdown extends CountDownTimer {
    final Button button;

    final Context context;

    /**
     * @param countDownInterval  ms
     * @param millisInFuture     ms
     */
    ButtonCountdown(long millisInFuture, long countDownInterval, Button button,
            Context context) {
        super(millisInFuture, countDownInterval);

        this.button = button;
        this.context = context;
    }

    @Override
    public void onFinish() {
        // Both clickable and enabled are restored, so the button works again whatever way it was
        // switched off for the countdown.
        this.button.setClickable(true);
        this.button.setEnabled(true);
        this.button.setText(context
                .getResources()
                .getString(
                        R.string.qihoo_accounts_register_down_sms_captcha_send_click));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 59500 ms left shows as 59 between the two label parts.
        this.button
                .setText(context
                        .getResources()
                        .getString(
                                R.string.qihoo_accounts_register_down_sms_captcha_send_time_first)
                        + millisUntilFinished
                        / 1000
                        + context
                                .getResources()
                                .getString(
                                        R.string.qihoo_accounts_register_down_sms_captcha_send_time_last));
    }
}
