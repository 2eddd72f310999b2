// Stand-in for the SingSound speech-scoring SDK (com.xs): records from the microphone into a WAV file and scores that recording on the device from the audio itself (share of voiced frames, loudness, pauses), answering in the SDK's result JSON; no scoring server is reached.
package com.xs;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.constraint.CoreProvideTypeEnum;
import com.constraint.OffLineSourceEnum;
import com.constraint.ResultBody;
import com.xs.impl.OnEndCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.UUID;

public class SingEngine extends BaseSingEngine {

    private static final String TAG = "SingEngine";
    static final int SAMPLE_RATE = 16000;
    /** A recording stops by itself after this long. */
    private static final long MAX_RECORD_MILLIS = 60_000;

    private static final int STOP_NONE = 0;
    private static final int STOP_SCORE = 1;
    private static final int STOP_QUIET = 2;

    /** Audio error codes given to AudioErrorCallback and onEnd. */
    private static final int ERROR_NOT_READY = 70001;
    private static final int ERROR_RECORDER = 70002;
    private static final int ERROR_FILE = 70003;

    private final Context context;
    private OnRealTimeResultListener listener;
    private OnEndCallback onEndCallback;
    private AudioErrorCallback audioErrorCallback;
    private EvalReturnTokenIdCallback tokenIdCallback;

    private CoreProvideTypeEnum serverType = CoreProvideTypeEnum.CLOUD;
    private OffLineSourceEnum offLineSource = OffLineSourceEnum.SOURCE_EN;
    private String serverApi;
    private String wavFolder;
    private boolean openVad;
    private long frontVadTime = 3000;
    private boolean writeLog;
    private JSONObject newCfg;
    private JSONObject startCfg;
    private volatile boolean ready;

    private final Object lock = new Object();
    private Thread recordThread;
    private volatile int stopRequest = STOP_NONE;
    private String lastWavFile;
    private AudioTrack playbackTrack;
    private Thread playbackThread;

    private SingEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SingEngine newInstance(Context context) {
        return new SingEngine(context);
    }

    public void setListener(OnRealTimeResultListener listener) {
        this.listener = listener;
    }

    public void setOnEndCallback(OnEndCallback onEndCallback) {
        this.onEndCallback = onEndCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }

    public void setEvalReturnTokenIdCallback(EvalReturnTokenIdCallback tokenIdCallback) {
        this.tokenIdCallback = tokenIdCallback;
    }

    /**
     * Here the type, like setServerAPI's address and setOffLineSource's source, only reaches the
     * log and the start config's coreProvideType; the SDK uses them to pick its cloud service or
     * offline engine.
     */
    public void setServerType(CoreProvideTypeEnum serverType) {
        this.serverType = serverType;
    }

    public void setServerAPI(String serverApi) {
        this.serverApi = serverApi;
    }

    public void setOffLineSource(OffLineSourceEnum offLineSource) {
        this.offLineSource = offLineSource;
    }

    /** The folder recordings are written to. */
    public void setWavPath(String wavPath) {
        this.wavFolder = wavPath;
    }

    /** The file of the latest recording; the folder while nothing has been recorded. */
    public String getWavPath() {
        synchronized (lock) {
            return lastWavFile != null ? lastWavFile : wavFolder;
        }
    }

    /** With VAD on, a recording without speech in its first front VAD time is reported by onFrontVadTimeOut. */
    public void setOpenVad(boolean openVad, String vadResource) {
        // vadResource is ignored here and only the front time-out is detected, from loudness
        // alone; the SDK loads that resource for its VAD and also reports back VAD time-outs.
        this.openVad = openVad;
    }

    public void setFrontVadTime(long millis) {
        this.frontVadTime = millis;
    }

    public void setOpenWriteLog(boolean writeLog) {
        this.writeLog = writeLog;
    }

    public JSONObject buildInitJson(String appKey, String secretKey) throws JSONException {
        return new JSONObject().put("appKey", appKey).put("secretKey", secretKey);
    }

    public void setNewCfg(JSONObject cfg) {
        this.newCfg = cfg;
    }

    /** Makes the engine ready (onReady) once an init config with an app key is set. */
    public void createEngine() {
        if (newCfg == null || newCfg.optString("appKey").isEmpty()) {
            fail(ERROR_NOT_READY, "no init config: call setNewCfg(buildInitJson(...)) first");
            return;
        }
        log("engine created: " + serverType + " " + serverApi + " (scored on the device), offline source " + offLineSource);
        ready = true;
        if (listener != null) {
            listener.onReady();
        }
    }

    public JSONObject buildStartJson(String userId, JSONObject request) throws JSONException {
        JSONObject audio = new JSONObject()
                .put("audioType", "wav")
                .put("sampleRate", SAMPLE_RATE)
                .put("channel", 1)
                .put("sampleBytes", 2);
        return new JSONObject()
                .put("coreProvideType", serverType.name().toLowerCase(Locale.ROOT))
                .put("app", new JSONObject().put("userId", userId))
                .put("audio", audio)
                .put("request", request);
    }

    public void setStartCfg(JSONObject startCfg) {
        this.startCfg = startCfg;
    }

    /** Starts recording for the request of the start config; stop() ends it and scores it. */
    public void start() {
        if (!ready) {
            throw new IllegalStateException("engine not ready");
        }
        if (startCfg == null || startCfg.optJSONObject("request") == null) {
            throw new IllegalStateException("no start config: call setStartCfg(buildStartJson(...)) first");
        }
        stopPlayBack();
        final JSONObject request = startCfg.optJSONObject("request");
        synchronized (lock) {
            if (recordThread != null) {
                log("start ignored: already recording");
                return;
            }
            final String tokenId = UUID.randomUUID().toString().replace("-", "");
            final File wavFile = new File(wavFolder != null ? wavFolder : context.getFilesDir().getPath(), tokenId + ".wav");
            stopRequest = STOP_NONE;
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    record(request, tokenId, wavFile);
                }
            }, "SingEngine-record");
            recordThread.start();
        }
    }

    /** Ends the recording and scores it. */
    public void stop() {
        requestStop(STOP_SCORE);
    }

    /** Ends the recording without scoring it. */
    public void cancelQuiet() {
        requestStop(STOP_QUIET);
    }

    private void requestStop(int how) {
        synchronized (lock) {
            if (recordThread != null && stopRequest == STOP_NONE) {
                stopRequest = how;
            }
        }
    }

    /** Stops any playback and starts a new recording with the last start config. */
    public void playWithInterrupt() {
        stopPlayBack();
        start();
    }

    /** Plays the latest recording; onPlayCompeleted follows when it has been played through. */
    public void playback() {
        final String path;
        synchronized (lock) {
            path = lastWavFile;
        }
        if (path == null || !new File(path).isFile()) {
            log("playback: nothing recorded yet");
            return;
        }
        stopPlayBack();
        final byte[] pcm;
        try {
            pcm = WavScorer.readPcm(new File(path));
        } catch (IOException e) {
            fail(ERROR_FILE, "playback: " + e);
            return;
        }
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 4096), AudioTrack.MODE_STREAM);
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean completed = true;
                try {
                    track.play();
                    int offset = 0;
                    while (offset < pcm.length) {
                        if (Thread.currentThread().isInterrupted()) {
                            completed = false;
                            break;
                        }
                        int written = track.write(pcm, offset, Math.min(4096, pcm.length - offset));
                        if (written <= 0) {
                            break;
                        }
                        offset += written;
                    }
                    if (completed) {
                        track.stop();
                    }
                } catch (IllegalStateException e) {
                    completed = false;
                } finally {
                    track.release();
                }
                synchronized (lock) {
                    if (playbackThread == Thread.currentThread()) {
                        playbackThread = null;
                        playbackTrack = null;
                    } else {
                        completed = false;
                    }
                }
                if (completed && listener != null) {
                    listener.onPlayCompeleted();
                }
            }
        }, "SingEngine-playback");
        synchronized (lock) {
            playbackTrack = track;
            playbackThread = thread;
        }
        thread.start();
    }

    public void stopPlayBack() {
        synchronized (lock) {
            if (playbackThread != null) {
                playbackThread.interrupt();
                try {
                    playbackTrack.pause();
                    playbackTrack.flush();
                } catch (IllegalStateException ignored) {
                    // released already
                }
                playbackThread = null;
                playbackTrack = null;
            }
        }
    }

    /** Ends any recording (unscored) and playback; the engine must be created again to be used. */
    public void deleteSafe() {
        cancelQuiet();
        stopPlayBack();
        ready = false;
    }

    private void record(JSONObject request, String tokenId, File wavFile) {
        AudioRecord recorder = null;
        RandomAccessFile out = null;
        int dataBytes = 0;
        try {
            File folder = wavFile.getParentFile();
            if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            out = new RandomAccessFile(wavFile, "rw");
            out.setLength(0);
            out.write(WavScorer.wavHeader(SAMPLE_RATE, 0));

            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 6400));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("microphone not available");
            }
            recorder.startRecording();
            if (listener != null) {
                listener.onBegin();
            }
            // 100 ms of audio per read
            byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
            long started = System.currentTimeMillis();
            boolean heardSpeech = false;
            boolean frontTimeoutSent = false;
            boolean lengthOutSent = false;
            while (stopRequest == STOP_NONE) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IllegalStateException("microphone read failed: " + read);
                }
                if (read == 0) {
                    continue;
                }
                out.write(buffer, 0, read);
                dataBytes += read;
                double rms = WavScorer.rms(buffer, read);
                heardSpeech |= rms >= WavScorer.SPEECH_RMS;
                if (listener != null) {
                    listener.onRecordingBuffer(buffer, read);
                    listener.onUpdateVolume((int) Math.min(100, Math.round(rms * 100 / 8192)));
                }
                long recordedMillis = dataBytes / 2 * 1000L / SAMPLE_RATE;
                if (openVad && !heardSpeech && !frontTimeoutSent && recordedMillis >= frontVadTime) {
                    frontTimeoutSent = true;
                    if (listener != null) {
                        listener.onFrontVadTimeOut();
                    }
                }
                if (!lengthOutSent && recordedMillis >= MAX_RECORD_MILLIS) {
                    lengthOutSent = true;
                    if (listener != null) {
                        listener.onRecordLengthOut();
                    }
                }
                // a microphone delivers audio in real time; keep that pace whatever the source
                long ahead = recordedMillis - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (InterruptedException e) {
            stopRequest = STOP_QUIET;
        } catch (IOException e) {
            finishRecording(recorder, out, dataBytes);
            fail(ERROR_FILE, e.toString());
            return;
        } catch (RuntimeException e) {
            finishRecording(recorder, out, dataBytes);
            fail(ERROR_RECORDER, e.toString());
            return;
        }
        boolean saved = finishRecording(recorder, out, dataBytes);
        int how = stopRequest;
        synchronized (lock) {
            if (saved) {
                lastWavFile = wavFile.getPath();
            }
        }
        if (listener != null) {
            listener.onRecordStop();
        }
        if (how != STOP_SCORE) {
            return;
        }
        if (tokenIdCallback != null) {
            tokenIdCallback.onGetEvalTokenId(tokenId);
        }
        JSONObject result;
        try {
            result = WavScorer.score(wavFile, request, tokenId);
        } catch (IOException | JSONException e) {
            fail(ERROR_FILE, "scoring failed: " + e);
            return;
        }
        log("scored " + wavFile + ": " + result);
        if (listener != null) {
            listener.onResult(result);
            listener.onEnd(0, "");
        }
        if (onEndCallback != null) {
            onEndCallback.onEnd(new ResultBody());
        }
    }

    /** Releases the microphone, completes the WAV header and lets start() run again; false if the file could not be completed. */
    private boolean finishRecording(AudioRecord recorder, RandomAccessFile out, int dataBytes) {
        boolean saved = out != null;
        if (recorder != null) {
            try {
                if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop();
                }
            } catch (IllegalStateException ignored) {
                // never started
            }
            recorder.release();
        }
        if (out != null) {
            try {
                out.seek(0);
                out.write(WavScorer.wavHeader(SAMPLE_RATE, dataBytes));
                out.close();
            } catch (IOException e) {
                saved = false;
            }
        }
        synchronized (lock) {
            recordThread = null;
        }
        return saved;
    }

    private void fail(int code, String message) {
        Log.e(TAG, code + ": " + message);
        if (audioErrorCallback != null) {
            audioErrorCallback.onAudioError(code);
        }
        if (listener != null) {
            listener.onEnd(code, message);
        }
        if (onEndCallback != null) {
            onEndCallback.onEnd(new ResultBody());
        }
    }

    private void log(String message) {
        if (writeLog) {
            Log.d(TAG, message);
        }
    }
}
