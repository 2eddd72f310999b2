// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg): ffmpeg's progress, read from its "frame= ... size= ... time= ... speed=" lines.
package com.arthenica.mobileffmpeg;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {

    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+)\\s*([kKmMgG]i?B)");
    private static final Pattern TIME = Pattern.compile("time=\\s*(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");
    private static final Pattern SPEED = Pattern.compile("speed=\\s*([\\d.]+)x");

    private final long size;
    private final int time;
    private final double speed;

    Statistics(long size, int time, double speed) {
        this.size = size;
        this.time = time;
        this.speed = speed;
    }

    /** The progress in a log line, or null when the line carries no "time=" progress. */
    static Statistics parse(String line) {
        Matcher time = TIME.matcher(line);
        if (!time.find()) {
            return null;
        }
        double seconds = Integer.parseInt(time.group(2)) * 3600 + Integer.parseInt(time.group(3)) * 60 + Double.parseDouble(time.group(4));
        int timeMillis = "-".equals(time.group(1)) ? 0 : (int) Math.round(seconds * 1000);

        long size = 0;
        Matcher m = SIZE.matcher(line);
        if (m.find()) {
            long unit = 1024;
            char prefix = Character.toLowerCase(m.group(2).charAt(0));
            if (prefix == 'm') {
                unit = 1024L * 1024;
            } else if (prefix == 'g') {
                unit = 1024L * 1024 * 1024;
            }
            size = Long.parseLong(m.group(1)) * unit;
        }
        double speed = 0;
        m = SPEED.matcher(line);
        if (m.find()) {
            speed = Double.parseDouble(m.group(1));
        }
        return new Statistics(size, timeMillis, speed);
    }

    /** Bytes written so far. */
    public long getSize() {
        return size;
    }

    /** Milliseconds of output encoded so far. */
    public int getTime() {
        return time;
    }

    /** Encoding speed as a multiple of real time. */
    public double getSpeed() {
        return speed;
    }
}
