/*
 * A stand-in for the ErrorMsg entry class of the velrolor security engine SDK, which ships only
 * with the vendor's native library and cannot be had here. One entry of assets/ErrorMsg.xml.
 */
package com.velrolor;

public class ErrorMsg {
	private String errorCode;
	private String errorChinese;
	private String errorEnglish;
	private String errorChineseDesc;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorChinese() {
		return errorChinese;
	}

	public void setErrorChinese(String errorChinese) {
		this.errorChinese = errorChinese;
	}

	public String getErrorEnglish() {
		return errorEnglish;
	}

	public void setErrorEnglish(String errorEnglish) {
		this.errorEnglish = errorEnglish;
	}

	public String getErrorChineseDesc() {
		return errorChineseDesc;
	}

	public void setErrorChineseDesc(String errorChineseDesc) {
		this.errorChineseDesc = errorChineseDesc;
	}
}
