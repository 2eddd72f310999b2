// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): one cached log group (as JSON) waiting to be posted again.
package com.aliyun.sls.android.sdk;

public class LogEntity {

    private final String jsonString;

    LogEntity(String jsonString) {
        this.jsonString = jsonString;
    }

    public String getJsonString() {
        return jsonString;
    }
}
