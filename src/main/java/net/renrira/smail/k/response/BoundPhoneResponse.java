/*
 * Same shape as BoundPhoneListResponse, a bound flag plus the linked phones, filled by
 * BoundPhoneResponseParser from the response's data object.
 */
package net.renrira.smail.k.response;

import java.util.List;

/**
 * 查询账号绑定手机信息
 *
 */
public class BoundPhoneResponse extends BaseResponse{

	private static final long serialVersionUID = -18431152058480956L;
	//是否已绑定
	public boolean isBound;
	
	//账号所关联的所有手机
	public List<BoundPhone> boundPhones;

	@Override
	public String toString() {
		return "BoundPhoneResponse [isBound=" + isBound + ", boundPhones="
				+ boundPhones + "]";
	}
	
}
