/*
 * Callback interface with a single no-argument completion method.
 */
package net.renrira.smail.fragment;

/**
 * 简单回调函数
 * 
 */
public interface SimpleCallback {
	public void onDone();
}
