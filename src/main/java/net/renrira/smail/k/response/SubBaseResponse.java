/*
 * Response carrying only the shared code and message, produced by SubBaseResponseParser.
 */
package net.renrira.smail.k.response;

public class SubBaseResponse extends BaseResponse {

	private static final long serialVersionUID = 8212220861311671780L;

	@Override
	public String toString() {
		return "SubBaseResponse []";
	}

}
