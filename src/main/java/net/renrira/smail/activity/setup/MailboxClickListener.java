/*
 * Opens MailboxSetupActivity for the address stored as the clicked item's view tag; the tag must
 * be a String or the cast throws.
 */
package net.renrira.smail.activity.setup;

import android.view.View;

class MailboxClickListener implements View.OnClickListener {
	final MainSetupActivity activity;
	
	MailboxClickListener(MainSetupActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * 用户点击主页面邮箱列表的列表项后，加载对应的参数到详细设置页面中
	 * @param v 被点击的列表项
	 */
	@Override
	public void onClick(View v) {
		String address = (String) v.getTag();
		MailboxSetupActivity.launch(activity, address);
	}
}
