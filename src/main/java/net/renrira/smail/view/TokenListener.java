/*
 * Receives the view id and the token when a token is added or removed.
 */
package net.renrira.smail.view;

public interface TokenListener {
	public void onTokenAdded(int viewId, Object token);

	public void onTokenRemoved(int viewId, Object token);
}
