// Stand-in for the Aliyun log service SDK (com.aliyun.sls.android.sdk): the log client; no log service is reached: posted log groups are kept in memory (postedLogs()), checked against the client's credentials, and failed ones cached when the configuration allows.
package com.aliyun.sls.android.sdk;

import android.content.Context;

import com.aliyun.sls.android.sdk.core.auth.CredentialProvider;
import com.aliyun.sls.android.sdk.core.auth.StsTokenCredentialProvider;
import com.aliyun.sls.android.sdk.core.callback.CompletedCallback;
import com.aliyun.sls.android.sdk.request.PostCachedLogRequest;
import com.aliyun.sls.android.sdk.request.PostLogRequest;
import com.aliyun.sls.android.sdk.result.PostCachedLogResult;
import com.aliyun.sls.android.sdk.result.PostLogResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LOGClient {

    private static final List<String> POSTED = Collections.synchronizedList(new ArrayList<String>());

    private final CredentialProvider credentialProvider;
    private final ClientConfiguration configuration;
    private final ExecutorService executor;

    public LOGClient(Context context, String endPoint, CredentialProvider credentialProvider, ClientConfiguration configuration) {
        this.credentialProvider = credentialProvider;
        this.configuration = configuration;
        this.executor = Executors.newFixedThreadPool(Math.max(1, configuration.getMaxConcurrentRequest()));
        SLSLog.logd("LOGClient for " + endPoint + ", " + configuration);
    }

    /** The JSON of every log group posted so far, by any client, oldest first. */
    public static List<String> postedLogs() {
        synchronized (POSTED) {
            return new ArrayList<>(POSTED);
        }
    }

    public void asyncPostLog(final PostLogRequest request, final CompletedCallback<PostLogRequest, PostLogResult> callback) throws LogException {
        final String json = request.mLogGroup.LogGroupToJsonString();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogException failure = post(json);
                if (failure == null) {
                    callback.onSuccess(request, new PostLogResult());
                } else {
                    if (configuration.getCachable()) {
                        SLSDatabaseManager.getInstance().insertRecordIntoDB(json);
                    }
                    callback.onFailure(request, failure);
                }
            }
        });
    }

    public void asyncPostCachedLog(final PostCachedLogRequest request, final CompletedCallback<PostCachedLogRequest, PostCachedLogResult> callback) throws LogException {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogException failure = post(request.mJsonString);
                if (failure == null) {
                    callback.onSuccess(request, new PostCachedLogResult());
                } else {
                    callback.onFailure(request, failure);
                }
            }
        });
    }

    /** Keeps the log group when the credentials are complete; null on success. */
    private LogException post(String json) {
        if (isEmpty(credentialProvider.getAccessKeyId()) || isEmpty(credentialProvider.getAccessKeySecret())
                || (credentialProvider instanceof StsTokenCredentialProvider && isEmpty(credentialProvider.getSecurityToken()))) {
            SLSLog.loge("post refused: incomplete credentials");
            return new LogException("Unauthorized", "incomplete credentials", 401);
        }
        POSTED.add(json);
        SLSLog.logd("posted " + json);
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
