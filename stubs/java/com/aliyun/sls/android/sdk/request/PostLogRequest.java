// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): a post of one log group to a project's log store.
package com.aliyun.sls.android.sdk.request;

import com.aliyun.sls.android.sdk.model.LogGroup;

public class PostLogRequest {

    public LogGroup mLogGroup;

    public PostLogRequest(String project, String logStoreName, LogGroup logGroup) {
        this.mLogGroup = logGroup;
    }
}
