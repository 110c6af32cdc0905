/*
 * Callback receiving a result code, two resource id strings and a message.
 */
package net.renrira.smail.fragment;

public interface IbcResultListener {
	
	public void onIbcResult(int code, String userResId, String mailResId,
			String message);
}
