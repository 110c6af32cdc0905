/*
 * Builds a BoundPhoneResponse from a JSON body. It reads the status code and msg from the root,
 * then isBound and the boundPhones array from data, making one BoundPhone per element in array
 * order.
 */
package net.renrira.smail.k.response;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.k.parser.BaseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundPhoneResponseParser extends BaseParser {

	@Override
	public BaseResponse parseResponse(String body) {
		return parse(body);
	}

	public BoundPhoneResponse parse(String body) {
		BoundPhoneResponse boundPhoneResponse = null;
		try {
			boundPhoneResponse = new BoundPhoneResponse();
			JSONObject root = new JSONObject(body);
			boundPhoneResponse.code = root.getInt(CODE_KEY);
			boundPhoneResponse.message = root.getString(MSG_KEY);
			JSONObject dataJson = root.getJSONObject("data");
			if(dataJson != null) {
				boundPhoneResponse.isBound = dataJson.getBoolean("isBound");
				JSONArray boundPhoneJson = dataJson.getJSONArray("boundPhones");
				if(boundPhoneJson != null) {
					List<BoundPhone> phones = new ArrayList<BoundPhone>();
					for(int i = 0; i < boundPhoneJson.length(); i ++) {
						JSONObject jsonBoundPhone = (JSONObject) boundPhoneJson.get(i);
						BoundPhone boundPhone = new BoundPhone();
						boundPhone.phoneBrand = jsonBoundPhone.getString("phoneBrand");
						// getString turns a numeric value into its text, so a phone number sent
						// unquoted still parses.
						boundPhone.phoneNumber = jsonBoundPhone.getString("phoneNumber");
						phones.add(boundPhone);
					}
					boundPhoneResponse.boundPhones = phones;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or mistyped value anywhere yields null instead of a partly filled
			// response. An element that is not an object escapes as ClassCastException instead.
			boundPhoneResponse = null;
		}
		return boundPhoneResponse;
	}

}
