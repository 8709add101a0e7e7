// Stand-in for FFmpegKit (no longer served): called once an FFprobe session ends.
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
