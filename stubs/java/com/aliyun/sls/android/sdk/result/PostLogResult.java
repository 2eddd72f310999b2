// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the answer to a successful post.
package com.aliyun.sls.android.sdk.result;

public class PostLogResult {
}
