/*
 * Unchecked exception that carries the server's error code alongside its message.
 */
package com.melmemex.http;

/**
 * 接口返回失败时的异常，携带服务端的code和message
 */
public class APiException extends RuntimeException {

    private final int code;

    public APiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
