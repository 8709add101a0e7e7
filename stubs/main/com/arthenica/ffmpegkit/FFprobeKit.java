// Stand-in for FFmpegKit (no longer served): runs commands with Debian's ffprobe program.
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static FFprobeSession executeAsync(String command, FFprobeSessionCompleteCallback completeCallback, LogCallback logCallback) {
        FFprobeSession session = new FFprobeSession(AbstractSession.split(command));
        AbstractSession.startThread(() -> {
            session.run(logCallback, null);
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    public static MediaInformationSession getMediaInformation(String path) {
        MediaInformationSession session = new MediaInformationSession(path);
        session.run(null, null);
        return session;
    }
}
