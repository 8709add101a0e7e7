// Stand-in for FFmpegKit (no longer served): receives each log line of a session.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
