/*
 * Turns a bound-phone query body into a BoundPhoneListResponse. It reads code and msg from the
 * root, then isBound and one BoundPhone per element of data.boundPhones, kept in array order.
 */
package net.renrira.smail.k.response;

import java.util.ArrayList;
import java.util.List;

import net.renrira.smail.k.parser.BaseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoundPhoneListResponseParser extends BaseParser {

	@Override
	public BaseResponse parseResponse(String body) {
		return parse(body);
	}

	public BoundPhoneListResponse parse(String body) {
		BoundPhoneListResponse boundPhoneResponse = null;
		try {
			boundPhoneResponse = new BoundPhoneListResponse();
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
						// Each element must be a JSON object. Any other value throws
						// ClassCastException, which the JSONException handler below does not
						// catch, so it reaches the caller.
						JSONObject jsonBoundPhone = (JSONObject) boundPhoneJson.get(i);
						BoundPhone boundPhone = new BoundPhone();
						// getString rather than a cast of the raw value: a non-string value is
						// converted to text.
						boundPhone.phoneBrand = jsonBoundPhone.getString("phoneBrand");
						boundPhone.phoneNumber = jsonBoundPhone.getString("phoneNumber");
						phones.add(boundPhone);
					}
					boundPhoneResponse.boundPhones = phones;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// A missing key or wrong type anywhere discards the partly built response, so callers
			// see null rather than incomplete data.
			boundPhoneResponse = null;
		}
		return boundPhoneResponse;
	}

}
