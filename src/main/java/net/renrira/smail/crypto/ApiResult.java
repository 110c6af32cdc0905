/*
 * Wraps one reply from the certification server as an action, a numeric status, a message and a
 * data string. The first constructor expects a JSON object body and, if that fails, reads the body
 * as a bare status code mapped to a fixed message. The second constructor sets all four fields
 * directly, as CertManager does for HTTP and client errors. CertManager reads status and data
 * straight from the fields and treats only STATUS_OK as success.
 */
package net.renrira.smail.crypto;

import org.json.JSONObject;

/**
 * A class to wrap the response from the certification server.
 *
 */
public class ApiResult {

    /**
     * Codes the server may send either inside the JSON status field or as the whole response body;
     * each one with a case below gets its own message.
     */
    static final int STATUS_OK = 100;
    static final int STATUS_INVALID_EMAIL = 101;
    static final int STATUS_CODE_SEND_FAILED = 102;
    static final int STATUS_INVALID_EMAIL_FORMAT = 201;
    static final int STATUS_INVALID_REQUEST = 202;
    static final int STATUS_NO_VCODE_REQUESTED = 205;
    static final int STATUS_WRONG_VCODE = 210;
    static final int STATUS_INVALID_EMAIL_301 = 301;
    static final int STATUS_INVALID_EMAIL_302 = 302;
    static final int STATUS_EMAIL_ERROR = 303;

    static final int STATUS_REQUEST_FAILED = 150;
    static final int STATUS_REQUEST_FAILED_250 = 250;
    static final int STATUS_REQUEST_FAILED_350 = 350;

    /**
     * Also the value parseCode returns for a non-numeric body, so such bodies and unlisted numbers
     * both end in the default branch.
     */
    static final int STATUS_UNKNOWN_ERROR = 1000;
    static final int INTERNAL_ERROR = -1;
    static final int CLIENT_ID_ERROR = -100;
    static final int CLIENT_ILLEGAL_OP = -50;
    String action;
    int status;
    String message;
    String data;

    /**
     * All four keys must be present with the right types; any missing key, wrong type or non-JSON
     * body throws. Fields set before the throw keep their values: a body with action and status
     * but no msg keeps action, while status is overwritten by the fallback.
     */
    ApiResult(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            action = json.getString("action");
            status = json.getInt("status");
            message = json.getString("msg");
            data = json.getString("data");
        } catch (Exception e) {
            // Example: body "210" gives status 210 with the wrong-code message; body "abc" gives
            // 1000, which has no case, so the default applies. On this path action and data remain
            // null unless set before the failure.
            switch (parseCode(jsonString)) {
                case STATUS_INVALID_EMAIL:
                    status = STATUS_INVALID_EMAIL;
                    message = "非法邮件地址";
                    break;
                case STATUS_CODE_SEND_FAILED:
                    status = STATUS_CODE_SEND_FAILED;
                    message = "验证码发送失败";
                    break;
                case STATUS_INVALID_EMAIL_FORMAT:
                    status = STATUS_INVALID_EMAIL_FORMAT;
                    message = "非法邮件地址";
                    break;
                case STATUS_INVALID_REQUEST:
                    status = STATUS_INVALID_REQUEST;
                    message = "非法请求";
                    break;
                case STATUS_NO_VCODE_REQUESTED:
                    status = STATUS_NO_VCODE_REQUESTED;
                    message = "没有请求过验证码";
                    break;
                case STATUS_WRONG_VCODE:
                    status = STATUS_WRONG_VCODE;
                    message = "验证码错误";
                    break;
                case STATUS_INVALID_EMAIL_301:
                    status = STATUS_INVALID_EMAIL_301;
                    message = "非法邮件地址";
                    break;
                case STATUS_INVALID_EMAIL_302:
                    status = STATUS_INVALID_EMAIL_302;
                    message = "非法邮件地址";
                    break;
                case STATUS_EMAIL_ERROR:
                    status = STATUS_EMAIL_ERROR;
                    message = "邮件地址错误";
                    break;
                case STATUS_REQUEST_FAILED:
                    status = STATUS_REQUEST_FAILED;
                    message = "接口请求失败";
                    break;
                case STATUS_REQUEST_FAILED_250:
                    status = STATUS_REQUEST_FAILED_250;
                    message = "接口请求失败";
                    break;
                case STATUS_REQUEST_FAILED_350:
                    status = STATUS_REQUEST_FAILED_350;
                    message = "接口请求失败";
                    break;
                case INTERNAL_ERROR:
                    status = INTERNAL_ERROR;
                    message = "接口内部出错";
                    break;
                case CLIENT_ID_ERROR:
                    status = CLIENT_ID_ERROR;
                    message = "客户端标识错误";
                    break;
                case CLIENT_ILLEGAL_OP:
                    status = CLIENT_ILLEGAL_OP;
                    message = "客户端非法操作";
                    break;
                default:
                    status = STATUS_UNKNOWN_ERROR;
                    message = "未知错误";
                    break;
            }
        }
    }

    /**
     * Builds a result without parsing, for failures that produce no usable response body.
     */
    ApiResult(String action, int status, String message, String data) {
        this.action = action;
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /**
     * No trimming is done, so a body such as " 210" or "210\n" fails to parse and yields
     * STATUS_UNKNOWN_ERROR.
     */
    private static int parseCode(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return STATUS_UNKNOWN_ERROR;
        }
    }

    public String getAction() {
        return this.action;
    }

    public int getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Null whenever the fallback path ran and the data key was never read.
     */
    public String getData() {
        return this.data;
    }
}
