// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the settings of a log client.
package com.aliyun.sls.android.sdk;

public class ClientConfiguration {

    public enum NetworkPolicy {
        WWAN_OR_WIFI
    }

    private int connectionTimeout = 15 * 1000;
    private int socketTimeout = 15 * 1000;
    private int maxConcurrentRequest = 5;
    private int maxErrorRetry = 2;
    private boolean cachable;
    private NetworkPolicy connectType = NetworkPolicy.WWAN_OR_WIFI;

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setMaxConcurrentRequest(int maxConcurrentRequest) {
        this.maxConcurrentRequest = maxConcurrentRequest;
    }

    public int getMaxConcurrentRequest() {
        return maxConcurrentRequest;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }

    /** Whether logs that fail to post are kept in SLSDatabaseManager for a later asyncPostCachedLog. */
    public void setCachable(Boolean cachable) {
        this.cachable = cachable != null && cachable;
    }

    public boolean getCachable() {
        return cachable;
    }

    public void setConnectType(NetworkPolicy connectType) {
        this.connectType = connectType;
    }

    @Override
    public String toString() {
        return "ClientConfiguration{connectionTimeout=" + connectionTimeout + ", socketTimeout=" + socketTimeout
                + ", maxConcurrentRequest=" + maxConcurrentRequest + ", maxErrorRetry=" + maxErrorRetry
                + ", cachable=" + cachable + ", connectType=" + connectType + "}";
    }
}
