package com.melmemex.http;

/**
 * 接口返回的统一结构：code、message、result
 */
public class HttpResult<T> {

    /**
     * 请求成功
     */
    public static final int CODE_SUCCESS = 200;

    /**
     * token失效，需要重新登录
     */
    public static final int CODE_TOKEN_INVALID = 401;

    private int code;

    private String message;

    private T result;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * May be null, for example when a call answers success without a payload.
     */
    public T getResult() {
        return result;
    }

    /**
     * Only 200 counts as success. CODE_TOKEN_INVALID and every other code are failures here.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
