/*
 * One phone linked to an account, holding its number and brand as text; the bound-phone parsers
 * fill it from each array element.
 */
package net.renrira.smail.k.response;

import java.io.Serializable;

public class BoundPhone implements Serializable{

	private static final long serialVersionUID = -4948551490839051220L;
	public String phoneNumber;//手机号
	public String phoneBrand;//手机品牌
	@Override
	public String toString() {
		return "BoundPhone [phoneNumber=" + phoneNumber + ", phoneBrand="
				+ phoneBrand + "]";
	}
	
}
