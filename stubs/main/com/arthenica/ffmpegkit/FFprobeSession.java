// Stand-in for FFmpegKit (no longer served): one run of Debian's ffprobe.
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {
    FFprobeSession(String[] arguments) {
        super("ffprobe", arguments);
    }
}
