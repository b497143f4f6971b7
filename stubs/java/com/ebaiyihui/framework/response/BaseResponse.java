package com.ebaiyihui.framework.response;

/**
 * Stand-in for the private framework's response: a code, a message and the data, with the
 * factories the gateway calls.
 */
public class BaseResponse<T> {

    private String code;

    private String msg;

    private T data;

    public static <T> BaseResponse<T> success() {
        return success(null);
    }

    public static <T> BaseResponse<T> success(T data) {
        BaseResponse<T> response = new BaseResponse<>();
        response.code = "1";
        response.msg = "success";
        response.data = data;
        return response;
    }

    public static <T> BaseResponse<T> error(String msg) {
        BaseResponse<T> response = new BaseResponse<>();
        response.code = "0";
        response.msg = msg;
        return response;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
