// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg): one line of ffmpeg's log.
package com.arthenica.mobileffmpeg;

public class LogMessage {

    private final String text;

    LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
