/*
 * Clickable text span that, when tapped, opens the IbcUtil password-fetching page for the email of
 * the setup activity's account, and draws itself in the link colour without an underline.
 */
package net.renrira.smail.activity.setup;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import net.renrira.smail.crypto.IbcUtil;

/**
 * 申请发送受Ibc 变色链接
 */
class ApplyIbcLinkSpan extends ClickableSpan {
	final AccountSetupApplyIbcActivity activity;

	ApplyIbcLinkSpan(AccountSetupApplyIbcActivity accountSetupApplyIbcActivity) {
		activity = accountSetupApplyIbcActivity;
	}

	@Override
	public void onClick(View widget) {

		IbcUtil ibcUtil = IbcUtil.getInstance();
		// When getInstance returns null, the click does nothing.
		if (null != ibcUtil) {
			ibcUtil.openFetchPasswordPage(activity, activity.account.getEmail());
		}
	}

	@Override
	public void updateDrawState(TextPaint paint) {

		paint.setColor(paint.linkColor);
		paint.setUnderlineText(false);
	}
}
