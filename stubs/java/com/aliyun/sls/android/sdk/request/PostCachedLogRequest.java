// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): a post of a cached log group (its JSON) to a project's log store.
package com.aliyun.sls.android.sdk.request;

public class PostCachedLogRequest {

    public String mJsonString;

    public PostCachedLogRequest(String project, String logStoreName, String jsonString) {
        this.mJsonString = jsonString;
    }
}
