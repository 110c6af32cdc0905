/*
 * Runnable that passes the token view's current focus state to its updateFocus method.
 */
package net.renrira.smail.view;

class FocusUpdateRunnable implements Runnable {
	final TokenCompleteTextView tokenView;

	FocusUpdateRunnable(TokenCompleteTextView tokenView) {
		this.tokenView = tokenView;
	}
	
	@Override
	public void run() {
		tokenView.updateFocus(tokenView.isFocused());
	}
}
