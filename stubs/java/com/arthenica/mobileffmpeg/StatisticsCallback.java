// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg): receives ffmpeg's progress as it encodes.
package com.arthenica.mobileffmpeg;

public interface StatisticsCallback {
    void apply(Statistics newStatistics);
}
