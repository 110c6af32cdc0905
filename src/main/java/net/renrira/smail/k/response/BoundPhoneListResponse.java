/*
 * Result of asking which phones are bound to an account, filled from the data object by
 * BoundPhoneListResponseParser; boundPhones stays null until parsing sets it.
 */
package net.renrira.smail.k.response;

import java.util.List;

/**
 * 查询账号绑定手机信息
 *
 */
public class BoundPhoneListResponse extends BaseResponse{

	private static final long serialVersionUID = 4408566082546519259L;
	//是否已绑定
	public boolean isBound;
	
	//账号所关联的所有手机
	public List<BoundPhone> boundPhones;

	@Override
	public String toString() {
		return "BoundPhoneListResponse [isBound=" + isBound
				+ ", boundPhones=" + boundPhones + "]";
	}
	
}
