// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg): receives each line ffmpeg writes to its log.
package com.arthenica.mobileffmpeg;

public interface LogCallback {
    void apply(LogMessage message);
}
