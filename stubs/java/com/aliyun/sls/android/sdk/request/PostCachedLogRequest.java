// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): a post of a cached log group (its JSON) to a project's log store.
package com.aliyun.sls.android.sdk.request;

public class PostCachedLogRequest {

    public String mProject;
    public String mLogStoreName;
    public String mJsonString;

    public PostCachedLogRequest(String project, String logStoreName, String jsonString) {
        this.mProject = project;
        this.mLogStoreName = logStoreName;
        this.mJsonString = jsonString;
    }
}
