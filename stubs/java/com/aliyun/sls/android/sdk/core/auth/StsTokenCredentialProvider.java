// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): temporary STS keys with their security token.
package com.aliyun.sls.android.sdk.core.auth;

public class StsTokenCredentialProvider extends PlainTextAKSKCredentialProvider {

    private final String securityToken;

    public StsTokenCredentialProvider(String accessKeyId, String accessKeySecret, String securityToken) {
        super(accessKeyId, accessKeySecret);
        this.securityToken = securityToken;
    }

    @Override
    public String getSecurityToken() {
        return securityToken;
    }
}
