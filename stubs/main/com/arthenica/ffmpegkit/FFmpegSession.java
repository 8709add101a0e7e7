// Stand-in for FFmpegKit (no longer served): one run of Debian's ffmpeg.
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {
    FFmpegSession(String[] arguments) {
        super("ffmpeg", arguments);
    }
}
