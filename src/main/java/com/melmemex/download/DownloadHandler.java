/*
 * Carries download results from the thread running the download to the thread that owns this
 * Handler. The send methods pack an event code and payload into a Message, and handleMessage
 * unpacks it into the matching DownloadListener callback.
 */
package com.melmemex.download;

import android.os.Handler;
import android.os.Message;

import java.io.File;

/**
 * <p>
 * 描述：下载Handler
 * <p>
 */
class DownloadHandler extends Handler {

    /**
     * These three codes are the only what values handleMessage acts on; each fixes the payload
     * type: File, Integer or Throwable.
     */
    public static final int TYPE_SUCCESS = 100;
    public static final int TYPE_PROGRESS = 200;
    public static final int TYPE_FAIL = 300;

    private DownloadListener downloadListener;

    @Override
    public void handleMessage(Message msg) {
        // With no listener set, messages are consumed and dropped, so events sent before
        // setDownloadListener are lost.
        if (downloadListener != null) {
            switch (msg.what) {
                case TYPE_SUCCESS:
                    downloadListener.downloadSuccess((File) msg.obj);
                    break;
                case TYPE_PROGRESS:
                    // The progress int is boxed into msg.obj by sendProgressMessage, so the cast
                    // back to Integer always matches.
                    downloadListener.onProgress((Integer) msg.obj);
                    break;
                case TYPE_FAIL:
                    downloadListener.downloadFail((Throwable) msg.obj);
                    break;
            }
        }

    }

    public void setDownloadListener(DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void sendErrorMessage(Throwable throwable){
        Message message = Message.obtain();
        message.what = TYPE_FAIL;
        message.obj = throwable;
        sendMessage(message);
    }

    public void sendProgressMessage(int progress){
        Message message = Message.obtain();
        message.what = TYPE_PROGRESS;
        message.obj = progress;

        sendMessage(message);
    }

    public void sendSuccessMessage(File file){
        Message message = Message.obtain();
        message.what = TYPE_SUCCESS;
        message.obj = file;
        sendMessage(message);
    }
}
