/*
 * A span whose view is a TextView showing a "+N" count, styled with the given color, minimum width
 * and raw pixel text size. The constructor builds that TextView, and setCount rewrites both
 * countLabel and the shown text so the two stay in step.
 */
package net.renrira.smail.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

class ExtraCountToken extends ViewSpan {
	final TokenCompleteTextView tokenView2;
	public String countLabel = "";
	private int count;

	public ExtraCountToken(TokenCompleteTextView tokenView, int count,
			Context context, int color, int size, int minWidth) {
		super(tokenView, new TextView(context));
		this.tokenView2 = tokenView;
		TextView countView = (TextView) attachedView;

		countView.setTextColor(color);
		countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		countView.setMinimumWidth(minWidth);

		setCount(count);
	}

	public void setCount(int count) {
		this.count = count;
		countLabel = "+" + this.count;

		((TextView) attachedView).setText(countLabel);
	}
}
