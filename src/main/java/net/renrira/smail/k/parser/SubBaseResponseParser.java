/*
 * Parses only the shared code and msg fields into a SubBaseResponse; parseResponse is the untyped
 * entry point that delegates to parse.
 */
package net.renrira.smail.k.parser;

import net.renrira.smail.k.response.BaseResponse;
import net.renrira.smail.k.response.SubBaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SubBaseResponseParser extends BaseParser {

	@Override
	public BaseResponse parseResponse(String body) {
		return parse(body);
	}
	
	public SubBaseResponse parse(String body) {
		SubBaseResponse subBaseResponse = null;
		try {
			subBaseResponse = new SubBaseResponse();
			JSONObject root = new JSONObject(body);
			subBaseResponse.code = root.getInt(CODE_KEY);
			subBaseResponse.message = root.getString(MSG_KEY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The object is returned even after a JSON error, so the result is never null. Its code
		// keeps the default of -10000 when the code key could not be read.
		return subBaseResponse;
	}

}
