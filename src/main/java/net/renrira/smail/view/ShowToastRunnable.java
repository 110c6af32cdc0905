/*
 * Cancels the handler's previous toast, shows the text as a short ToastHelper toast, and keeps
 * that toast for the next cancel.
 */
package net.renrira.smail.view;

class ShowToastRunnable implements Runnable {
	final MessageToastHandler handler;
	final String text;

	ShowToastRunnable(MessageToastHandler handler, String text) {
		this.handler = handler;
		this.text = text;
	}

	@Override
	public void run() {
		if (handler.toast != null) {
			handler.toast.cancel();
		}
		handler.toast = ToastHelper.getInstance(handler.messageView.getActivity()).showShortToast(text);
	}
}
