package net.renrira.smail.view;

/**
 * Hears when a SingleMessageView is expanded (opened) or collapsed (closed).
 */
public interface MessageViewCallback {
	public void onMessageOpened(String uid, SingleMessageView messageView);

	public void onMessageClosed(String uid);
}
