/*
 * Unchecked exception carrying an integer error code and an optional text. getErrorMessage returns
 * that text when it is present, and otherwise looks the code up in a fixed table of Chinese
 * messages. Constructors that take no code use 4000, which has no table entry, so it yields the
 * default message.
 */
package com.sysaren.linkme.lib.biswifi.third.fengchuan;

import android.text.TextUtils;

public class ErrorCodeException extends RuntimeException {

    private int code;
    /**
     * Kept apart from Throwable's own message. Only the (int, String) constructor sets it, so
     * every other constructor falls back to the code table.
     */
    private String message;

    public ErrorCodeException() {
        this(4000);
    }

    public ErrorCodeException(int errorCode) {
        this.code = errorCode;
    }

    public ErrorCodeException(Exception e) {
        this(4000, e);
    }

    public ErrorCodeException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.message = errorMessage;
        this.code = errorCode;
    }

    /**
     * The cause's message is not copied into message, so getErrorMessage still answers from the
     * code table.
     */
    public ErrorCodeException(int errorCode, Exception e) {
        super(e);
        this.code = errorCode;
    }

    public String getErrorMessage() {
        String msg;
        if (!TextUtils.isEmpty(this.message)) {
            msg = this.message;
        } else {
            // For example, new ErrorCodeException() carries 4000, misses every case and gets the
            // default text, while 5005 gets its own entry.
            switch (code) {
                case 5005:
                    msg = "未登录";
                    break;
                case 5006:
                    msg = "登录超时";
                    break;
                case 1000:
                    msg = "网络异常";
                    break;
                case 5001:
                    msg = "AP返回数据异常";
                    break;
                case 5004:
                    msg = "登录参数错误";
                    break;
                case 5002:
                    msg = "登录失败";
                    break;
                case 5003:
                    msg = "登出失败";
                    break;
                case 5000:
                    msg = "钓鱼AP";
                    break;
                default:
                    msg = "系统错误";
                    break;
            }
        }
        return msg;
    }

    public int getCode() {
        return code;
    }

}
