/*
 * Status code and message common to all parsed responses; code stays -10000 until a parser reads
 * one.
 */
package net.renrira.smail.k.response;

import java.io.Serializable;

public abstract class BaseResponse implements Serializable {

	private static final long serialVersionUID = 5375804597574885028L;
	public int code = -10000;
	public String message;
}
