/*
 * Downloads a URL with OkHttp into the app's external cache directory and reports progress,
 * success or failure to a DownloadListener. Work runs on OkHttp's callback thread, and every
 * result goes through DownloadHandler, which delivers it on the thread that built this manager.
 * The body is streamed into a "_temp" file that is renamed to its final name only after the stream
 * ends. downloadFile stores the call it starts, and cancel acts on that call.
 */
package com.melmemex.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melmemex.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * <p>
 * 描述：文件下载
 * <p>
 */
public class DownloadManager {

    /**
     * The handler is created in the constructor with the no-argument Handler constructor, which
     * binds it to the current thread's Looper, so a DownloadManager must be built on a thread that
     * has one, such as the main thread.
     */
    private DownloadHandler downloadHandler;

    /**
     * Holds only the most recent call; starting a second download replaces it, and cancel then
     * reaches only that one.
     */
    private Call call;

    public DownloadManager() {
        this.downloadHandler = new DownloadHandler();
    }

    public void downloadFile(Context context, String url) {
        // The application context is used so the target directory does not depend on the passed
        // activity or service.
        final File dir = context.getApplicationContext().getExternalCacheDir();
        OkHttpClient client = new OkHttpClient.Builder().build();
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .build();
            // enqueue runs the request asynchronously, so downloadFile returns at once and every
            // result arrives later through the handler.
            call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    downloadHandler.sendErrorMessage(e);
                }

                @Override
                public void onResponse(Call call, Response response){
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            InputStream inputStream = body.byteStream();
                            long totalLength = body.contentLength();
                            // The header name is reduced to its last path part, so a value such as
                            // "a/b/report.pdf" becomes "report.pdf" and cannot point outside dir.
                            String fileName = FileUtils.getHeaderFileName(response);
                            if (!TextUtils.isEmpty(fileName)) {
                                fileName = new File(fileName).getName();
                            }
                            // An empty name, "." or "..", cannot name a file in dir, so the
                            // current time in milliseconds is used instead.
                            if(TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                                fileName = String.valueOf(System.currentTimeMillis());
                            }
                            final File outputFile = new File(dir, fileName);
                            // A non-empty file of the same name is taken as already downloaded:
                            // the body is closed unread and success is reported without fetching.
                            if (outputFile.exists() && outputFile.length() > 0) {
                                body.close();
                                downloadHandler.sendSuccessMessage(outputFile);
                                return;
                            }
                            // Writing to a separate temp file keeps a partial download from ever
                            // appearing under the final name that the check above treats as
                            // complete.
                            final File tempFile = new File(dir, fileName + "_temp");
                            FileOutputStream fileOutputStream = null;
                            try {
                                fileOutputStream = new FileOutputStream(tempFile);
                                byte[] buf = new byte[2048];
                                int len;
                                //当前读取的文件的长度
                                long currentLength = 0;
                                double percent = 0;
                                while ((len = inputStream.read(buf)) != -1) {
                                    fileOutputStream.write(buf, 0, len);
                                    fileOutputStream.flush();
                                    currentLength += len;
                                    // Progress is whole percent by integer division, e.g. 2048 of
                                    // 10000 bytes gives 20. When the server gives no length,
                                    // contentLength is -1, p stays 0 and no progress is ever sent,
                                    // since it equals the starting percent.
                                    int p = (int)(totalLength > 0 ? currentLength * 100 / totalLength : 0);
                                    //如果发生变化了，再发送
                                    if (p != percent) {
                                        downloadHandler.sendProgressMessage(p);
                                        Log.e("DocumentViewer", "downloadFile progress-->>" + p);
                                    }
                                    percent = p;
                                }

                                // The temp file becomes the final file only when renameTo
                                // succeeds; otherwise an error is reported and the temp file is
                                // left in place.
                                if (tempFile.renameTo(outputFile)) {
                                    downloadHandler.sendSuccessMessage(outputFile);
                                } else {
                                    downloadHandler.sendErrorMessage(new Exception("重命名失败"));
                                }
                            } catch (IOException e) {
                                downloadHandler.sendErrorMessage(e);
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (fileOutputStream != null) {
                                    try {
                                        fileOutputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }

                        } else {
                            downloadHandler.sendErrorMessage(new Exception("ResponseBody is null"));
                        }

                    }else{
                        // A non-2xx response is closed here because its body is never read.
                        response.close();
                        downloadHandler.sendErrorMessage(new Exception("response code is not in [200..300)"));
                    }
                }
            });

        } catch (Exception e) {
            downloadHandler.sendErrorMessage(e);
        }
    }

    /**
     * Canceling makes OkHttp fail the call, so an in-flight download normally ends through
     * onFailure or an IOException while reading, both reported as errors.
     */
    public void cancel() {
        if (call != null) {
            if (!call.isCanceled()) {
                call.cancel();
            }
        }
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        downloadHandler.setDownloadListener(downloadListener);
    }




}
