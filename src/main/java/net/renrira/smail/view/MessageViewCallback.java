package net.renrira.smail.view;

/**
 * Receives the outcome of loading a message into a SingleMessageView.
 */
public interface MessageViewCallback {
	public void onMessageReady(String uid, SingleMessageView messageView);

	public void onMessageError(String error);
}
