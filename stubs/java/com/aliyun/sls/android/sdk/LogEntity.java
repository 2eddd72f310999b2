// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): one cached log group (as JSON) waiting to be posted again.
package com.aliyun.sls.android.sdk;

public class LogEntity {

    private final long id;
    private final String project;
    private final String store;
    private final String endPoint;
    private final String jsonString;
    private final long timestamp;

    LogEntity(long id, String project, String store, String endPoint, String jsonString, long timestamp) {
        this.id = id;
        this.project = project;
        this.store = store;
        this.endPoint = endPoint;
        this.jsonString = jsonString;
        this.timestamp = timestamp;
    }

    public long getId() {
        return id;
    }

    public String getProject() {
        return project;
    }

    public String getStore() {
        return store;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getJsonString() {
        return jsonString;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
