// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): a long-term access key pair.
package com.aliyun.sls.android.sdk.core.auth;

public class PlainTextAKSKCredentialProvider extends CredentialProvider {

    private final String accessKeyId;
    private final String accessKeySecret;

    public PlainTextAKSKCredentialProvider(String accessKeyId, String accessKeySecret) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
    }

    @Override
    public String getAccessKeyId() {
        return accessKeyId;
    }

    @Override
    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    @Override
    public String getSecurityToken() {
        return null;
    }
}
