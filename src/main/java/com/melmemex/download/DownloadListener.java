/*
 * Callbacks for download progress in whole percent, the finished file, or the failure cause.
 */
package com.melmemex.download;

import java.io.File;

/**
 * <p>
 * 描述：下载监听
 * <p>
 */
public interface DownloadListener {

    void onProgress(int progress);

    void downloadSuccess(File file);

    void downloadFail(Throwable throwable);
}
