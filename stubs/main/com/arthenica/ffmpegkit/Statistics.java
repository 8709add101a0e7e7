// Stand-in for FFmpegKit (no longer served): one progress line of ffmpeg
// ("frame= fps= q= size= time= bitrate= speed=").
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Statistics {
    private static final Pattern FIELD = Pattern.compile("(\\w+)=\\s*(\\S+)");

    private final long sessionId;
    private int videoFrameNumber;
    private float videoFps;
    private float videoQuality;
    private long size;
    private double time;
    private double bitrate;
    private double speed;

    Statistics(long sessionId) {
        this.sessionId = sessionId;
    }

    /** Returns null for a line that is not a progress line. */
    static Statistics parse(long sessionId, String line) {
        if (!line.contains("time=") || !line.contains("speed=")) return null;
        Statistics statistics = new Statistics(sessionId);
        Matcher m = FIELD.matcher(line);
        while (m.find()) {
            String value = m.group(2);
            switch (m.group(1)) {
                case "frame": statistics.videoFrameNumber = (int) number(value); break;
                case "fps": statistics.videoFps = (float) number(value); break;
                case "q": statistics.videoQuality = (float) number(value); break;
                case "size":
                case "Lsize": statistics.size = (long) (number(value) * (value.matches("(?i).*[k]i?b") ? 1024 : 1)); break;
                case "time": statistics.time = millis(value); break;
                case "bitrate": statistics.bitrate = number(value); break;
                case "speed": statistics.speed = number(value); break;
                default: break;
            }
        }
        return statistics;
    }

    /** The leading number of a value such as "1442.1kbits/s" or "28.9x"; 0 for "N/A". */
    private static double number(String value) {
        Matcher m = Pattern.compile("^-?\\d+(\\.\\d+)?").matcher(value);
        return m.find() ? Double.parseDouble(m.group()) : 0;
    }

    /** "00:01:02.50" in milliseconds. */
    private static double millis(String value) {
        String[] parts = value.replace("-", "").split(":");
        if (parts.length != 3) return 0;
        return (Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public float getVideoFps() {
        return videoFps;
    }

    public float getVideoQuality() {
        return videoQuality;
    }

    public long getSize() {
        return size;
    }

    public double getTime() {
        return time;
    }

    public double getBitrate() {
        return bitrate;
    }

    public double getSpeed() {
        return speed;
    }
}
