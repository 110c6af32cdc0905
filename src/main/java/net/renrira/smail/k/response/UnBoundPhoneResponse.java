/*
 * Result of unbinding a phone: the shared status plus the isBound flag the server reports in data.
 */
package net.renrira.smail.k.response;

/**
 * 解除手机绑定
 *
 */
public class UnBoundPhoneResponse extends BaseResponse{

	private static final long serialVersionUID = -8732691385031576944L;
	//是否已绑定
	public boolean isBound;

	@Override
	public String toString() {
		return "UnBoundPhoneResponse [isBound=" + isBound + "]";
	}
	
}
