package net.renrira.smail.fragment;

/**
 * IBC注册服务器回调
 * 
 */
public interface IbcRegisterCallback {
	/**
	 * 注册结果的回调
	 * @param result 结果码
	 */
	public void onIbcRegisterResult(int result, String showString);
}
