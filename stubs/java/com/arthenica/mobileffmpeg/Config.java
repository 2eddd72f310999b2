// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg): return codes and the global log and statistics callbacks.
package com.arthenica.mobileffmpeg;

public final class Config {

    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    private static volatile LogCallback logCallback;
    private static volatile StatisticsCallback statisticsCallback;

    private Config() {
    }

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    /** Statistics go straight to the callback and none are kept, so there is nothing to reset. */
    public static void resetStatistics() {
    }

    /** Hands one line of ffmpeg's output to the log callback, and its progress, if any, to the statistics callback. */
    static void onOutputLine(String line) {
        LogCallback log = logCallback;
        if (log != null) {
            log.apply(new LogMessage(line));
        } else {
            android.util.Log.d("mobile-ffmpeg", line);
        }
        Statistics statistics = Statistics.parse(line);
        if (statistics != null) {
            StatisticsCallback callback = statisticsCallback;
            if (callback != null) {
                callback.apply(statistics);
            }
        }
    }
}
