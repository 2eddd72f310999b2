// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the answer to a successful post of a cached log group.
package com.aliyun.sls.android.sdk.result;

public class PostCachedLogResult extends PostLogResult {
}
