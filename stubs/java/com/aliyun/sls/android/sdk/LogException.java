// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): a failed post, with the service's error code (e.g. "Unauthorized") and HTTP response code.
package com.aliyun.sls.android.sdk;

public class LogException extends Exception {

    private final String errorCode;
    private final int responseCode;

    public LogException(String errorCode, String message, int responseCode) {
        super(message);
        this.errorCode = errorCode;
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
