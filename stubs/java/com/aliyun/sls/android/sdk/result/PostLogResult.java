// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the answer to a successful post: status code and request id.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {

    private final int statusCode;
    private final String requestId;

    public PostLogResult(int statusCode, String requestId) {
        this.statusCode = statusCode;
        this.requestId = requestId;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getRequestId() {
        return requestId;
    }
}
