// Stand-in for the SingSound speech-scoring SDK (com.xs): the callbacks of a recording-and-scoring engine.
package com.xs;

import org.json.JSONObject;

public abstract class BaseSingEngine {

    /** The life of a recording and its score; called on the engine's threads. */
    public interface OnRealTimeResultListener {
        void onReady();

        void onBegin();

        /** volume 0..100 of the latest audio */
        void onUpdateVolume(int volume);

        void onRecordingBuffer(byte[] bytes, int length);

        void onRealTimeEval(JSONObject jsonObject);

        /** No speech within the front VAD time after the start. */
        void onFrontVadTimeOut();

        /** Silence for the back VAD time after speech. */
        void onBackVadTimeOut();

        /** The recording reached its longest length. */
        void onRecordLengthOut();

        void onRecordStop();

        void onResult(JSONObject jsonObject);

        /** code 0 when scored, otherwise an error code with its message */
        void onEnd(int code, String message);

        void onPlayCompeleted();
    }

    public interface AudioErrorCallback {
        void onAudioError(int code);
    }

    public interface EvalReturnTokenIdCallback {
        void onGetEvalTokenId(String tokenId);
    }
}
