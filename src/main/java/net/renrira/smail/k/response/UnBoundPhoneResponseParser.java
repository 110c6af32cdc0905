/*
 * Parses an unbind reply: code and msg from the root, then isBound from the data object.
 */
package net.renrira.smail.k.response;

import net.renrira.smail.k.parser.BaseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class UnBoundPhoneResponseParser extends BaseParser {

	@Override
	public BaseResponse parseResponse(String body) {
		return parse(body);
	}

	public UnBoundPhoneResponse parse(String body) {
		UnBoundPhoneResponse boundPhoneResponse = null;
		try {
			boundPhoneResponse = new UnBoundPhoneResponse();
			JSONObject root = new JSONObject(body);
			boundPhoneResponse.code = root.getInt(CODE_KEY);
			boundPhoneResponse.message = root.getString(MSG_KEY);
			JSONObject dataJson = root.getJSONObject("data");
			if(dataJson != null) {
				boundPhoneResponse.isBound = dataJson.getBoolean("isBound");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Any JSON error, including an absent data object or isBound key, makes the result
			// null rather than partly filled.
			boundPhoneResponse = null;
		}
		return boundPhoneResponse;
	}

}
