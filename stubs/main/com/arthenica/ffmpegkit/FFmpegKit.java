// Stand-in for FFmpegKit (no longer served): runs commands with Debian's ffmpeg program.
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession execute(String command) {
        FFmpegSession session = new FFmpegSession(AbstractSession.split(command));
        session.run(null, null);
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback completeCallback,
                                             LogCallback logCallback, StatisticsCallback statisticsCallback) {
        return executeWithArgumentsAsync(AbstractSession.split(command), completeCallback, logCallback, statisticsCallback);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback completeCallback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(arguments);
        AbstractSession.startThread(() -> {
            session.run(logCallback, statisticsCallback);
            if (completeCallback != null) completeCallback.apply(session);
        });
        return session;
    }

    /** Cancels every running session. */
    public static void cancel() {
        for (AbstractSession session : AbstractSession.running.values()) session.cancel();
    }

    public static void cancel(long sessionId) {
        AbstractSession session = AbstractSession.running.get(sessionId);
        if (session != null) session.cancel();
    }
}
