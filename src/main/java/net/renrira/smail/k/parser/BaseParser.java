/*
 * Common base for body parsers, fixing the JSON keys that hold each response's status code and
 * message.
 */
package net.renrira.smail.k.parser;

import net.renrira.smail.k.response.BaseResponse;

public abstract class BaseParser<T extends BaseResponse>{

	public abstract T parseResponse(String body);
	
	public static final String CODE_KEY = "code";
	public static final String MSG_KEY = "msg";
}
