// Stand-in for the SingSound speech-scoring SDK (com.xs): WAV writing and reading, and the scoring of a recording from its audio, in the SDK's result JSON.
package com.xs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class WavScorer {

    /** A 20 ms frame at or above this RMS (about -34 dBFS) counts as voiced. */
    static final double SPEECH_RMS = 650;
    private static final int FRAME_MILLIS = 20;
    /** A silence of at least this many frames inside speech is a pause. */
    private static final int PAUSE_FRAMES = 300 / FRAME_MILLIS;

    private WavScorer() {
    }

    static byte[] wavHeader(int sampleRate, int dataBytes) {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, 36 + dataBytes);
        put(h, 8, "WAVE");
        put(h, 12, "fmt ");
        putInt(h, 16, 16);
        putShort(h, 20, 1);
        putShort(h, 22, 1);
        putInt(h, 24, sampleRate);
        putInt(h, 28, sampleRate * 2);
        putShort(h, 32, 2);
        putShort(h, 34, 16);
        put(h, 36, "data");
        putInt(h, 40, dataBytes);
        return h;
    }

    private static void put(byte[] b, int at, String s) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }

    private static void putShort(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    /** RMS of 16-bit little-endian samples. */
    static double rms(byte[] pcm, int length) {
        int samples = length / 2;
        if (samples == 0) {
            return 0;
        }
        double sum = 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.sqrt(sum / samples);
    }

    /** The samples of a 16-bit PCM WAV file, mixed down to mono. */
    static byte[] readPcm(File wav) throws IOException {
        byte[] all;
        try (InputStream in = new FileInputStream(wav)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            all = bytes.toByteArray();
        }
        if (all.length < 12 || !new String(all, 0, 4, "US-ASCII").equals("RIFF") || !new String(all, 8, 4, "US-ASCII").equals("WAVE")) {
            throw new IOException(wav + " is not a WAV file");
        }
        int channels = 1;
        int bits = 16;
        int at = 12;
        while (at + 8 <= all.length) {
            String id = new String(all, at, 4, "US-ASCII");
            int size = readInt(all, at + 4);
            int body = at + 8;
            if (id.equals("fmt ")) {
                channels = (all[body + 2] & 0xff) | (all[body + 3] & 0xff) << 8;
                bits = (all[body + 14] & 0xff) | (all[body + 15] & 0xff) << 8;
            } else if (id.equals("data")) {
                if (bits != 16) {
                    throw new IOException(wav + ": " + bits + "-bit samples, 16-bit expected");
                }
                // a header written before the recording ended may give a wrong size
                int end = size <= 0 || body + size > all.length ? all.length : body + size;
                int frames = (end - body) / (2 * channels);
                byte[] mono = new byte[frames * 2];
                for (int f = 0; f < frames; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int p = body + (f * channels + c) * 2;
                        sum += (short) ((all[p] & 0xff) | (all[p + 1] << 8));
                    }
                    int s = sum / channels;
                    mono[2 * f] = (byte) s;
                    mono[2 * f + 1] = (byte) (s >> 8);
                }
                return mono;
            }
            at = body + size + (size & 1);
        }
        throw new IOException(wav + " has no data chunk");
    }

    private static int sampleRate(File wav) throws IOException {
        byte[] head = new byte[28];
        try (InputStream in = new FileInputStream(wav)) {
            if (in.read(head) < 28) {
                throw new IOException(wav + " is too short");
            }
        }
        return readInt(head, 24);
    }

    /**
     * Scores the recording for the request (coreType en.sent.score / en.word.score / en.alpha.score,
     * refText) on 0..100: how much of it is voiced and how loud the voiced part is; a sentence is
     * also scored word by word over the spoken span, with completeness and pauses.
     */
    static JSONObject score(File wav, JSONObject request, String tokenId) throws IOException, JSONException {
        // Nothing said in the recording is compared with refText, and a sentence's words get
        // slices of the voiced span by letter count only. The SDK's engine instead assesses the
        // pronunciation against the reference text.
        byte[] pcm = readPcm(wav);
        int frameBytes = sampleRate(wav) * FRAME_MILLIS / 1000 * 2;
        int frameCount = frameBytes > 0 ? pcm.length / frameBytes : 0;
        double[] frameRms = new double[frameCount];
        boolean[] voiced = new boolean[frameCount];
        int voicedCount = 0;
        double voicedDb = 0;
        int firstVoiced = -1;
        int lastVoiced = -1;
        byte[] frame = new byte[Math.max(frameBytes, 2)];
        for (int i = 0; i < frameCount; i++) {
            System.arraycopy(pcm, i * frameBytes, frame, 0, frameBytes);
            frameRms[i] = rms(frame, frameBytes);
            voiced[i] = frameRms[i] >= SPEECH_RMS;
            if (voiced[i]) {
                voicedCount++;
                voicedDb += 20 * Math.log10(frameRms[i] / 32768.0);
                if (firstVoiced < 0) {
                    firstVoiced = i;
                }
                lastVoiced = i;
            }
        }
        // -40 dBFS and quieter counts nothing, -15 dBFS and louder counts fully
        double level = voicedCount == 0 ? 0 : clamp((voicedDb / voicedCount + 40) / 25);
        double coverage = frameCount == 0 ? 0 : (double) voicedCount / frameCount;
        int overall = (int) Math.round(100 * clamp(coverage / 0.5) * (0.6 + 0.4 * level));

        String coreType = request.optString("coreType");
        String refText = request.optString("refText");
        JSONObject result = new JSONObject();
        if ("en.sent.score".equals(coreType)) {
            sentence(result, refText, voiced, firstVoiced, lastVoiced, level);
        } else {
            result.put("overall", overall);
            if ("en.word.score".equals(coreType)) {
                result.put("details", new JSONArray().put(new JSONObject().put("char", refText).put("score", overall)));
            }
        }
        result.put("duration", frameCount * FRAME_MILLIS / 1000.0);
        return new JSONObject()
                .put("tokenId", tokenId)
                .put("recordId", tokenId)
                .put("refText", refText)
                .put("eof", 1)
                .put("params", new JSONObject().put("request", request))
                .put("result", result);
    }

    private static void sentence(JSONObject result, String refText, boolean[] voiced, int firstVoiced, int lastVoiced,
                                 double level) throws JSONException {
        List<String> words = new ArrayList<>();
        for (String word : refText.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        JSONArray details = new JSONArray();
        int spoken = 0;
        double scoreSum = 0;
        int spanFrames = firstVoiced < 0 ? 0 : lastVoiced - firstVoiced + 1;
        int totalWeight = 0;
        for (String word : words) {
            totalWeight += word.length() + 1;
        }
        // the spoken span is shared among the words by their length
        int start = firstVoiced;
        int weightSoFar = 0;
        for (String word : words) {
            int score = 0;
            int dpType = 1;
            if (spanFrames > 0) {
                weightSoFar += word.length() + 1;
                int end = firstVoiced + (int) Math.round((double) spanFrames * weightSoFar / totalWeight);
                int sliceVoiced = 0;
                for (int i = start; i < end; i++) {
                    if (voiced[i]) {
                        sliceVoiced++;
                    }
                }
                double sliceCoverage = end > start ? (double) sliceVoiced / (end - start) : 0;
                if (sliceVoiced > 0) {
                    dpType = 0;
                    spoken++;
                    score = (int) Math.round(100 * clamp(sliceCoverage / 0.6) * (0.6 + 0.4 * level));
                }
                start = end;
            }
            scoreSum += score;
            details.put(new JSONObject().put("char", word).put("score", score).put("dp_type", dpType));
        }
        int pauses = 0;
        int silentRun = 0;
        int voicedInSpan = 0;
        for (int i = Math.max(firstVoiced, 0); i <= lastVoiced; i++) {
            if (voiced[i]) {
                voicedInSpan++;
                if (silentRun >= PAUSE_FRAMES) {
                    pauses++;
                }
                silentRun = 0;
            } else {
                silentRun++;
            }
        }
        int accuracy = words.isEmpty() ? 0 : (int) Math.round(scoreSum / words.size());
        int integrity = words.isEmpty() ? 0 : (int) Math.round(100.0 * spoken / words.size());
        int fluency = spanFrames == 0 ? 0 : (int) Math.round(100.0 * voicedInSpan / spanFrames);
        double spanMinutes = spanFrames * FRAME_MILLIS / 60000.0;
        int speed = spanMinutes > 0 ? (int) Math.round(spoken / spanMinutes) : 0;
        result.put("overall", (int) Math.round(0.5 * accuracy + 0.25 * integrity + 0.25 * fluency));
        result.put("pron", accuracy);
        result.put("accuracy", accuracy);
        result.put("integrity", integrity);
        result.put("fluency", new JSONObject().put("overall", fluency).put("pause", pauses).put("speed", speed));
        result.put("details", details);
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
