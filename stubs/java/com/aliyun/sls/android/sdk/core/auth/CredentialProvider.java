// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the keys a log client signs its posts with.
package com.aliyun.sls.android.sdk.core.auth;

public abstract class CredentialProvider {

    public abstract String getAccessKeyId();

    public abstract String getAccessKeySecret();

    /** The STS token, or null for plain keys. */
    public abstract String getSecurityToken();
}
