// Stand-in for FFmpegKit (no longer served): receives each progress line of an FFmpeg session.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
