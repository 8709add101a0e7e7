// Stand-in for FFmpegKit (no longer served): one log line of a session, with its level.
package com.arthenica.ffmpegkit;

public class Log {
    /** FFmpeg's log levels, named as ffmpeg's "-loglevel level+..." prefix names them. */
    public enum Level {
        AV_LOG_QUIET(-8, "quiet"), AV_LOG_PANIC(0, "panic"), AV_LOG_FATAL(8, "fatal"), AV_LOG_ERROR(16, "error"),
        AV_LOG_WARNING(24, "warning"), AV_LOG_INFO(32, "info"), AV_LOG_VERBOSE(40, "verbose"),
        AV_LOG_DEBUG(48, "debug"), AV_LOG_TRACE(56, "trace");

        private final int value;
        final String prefix;

        Level(int value, String prefix) {
            this.value = value;
            this.prefix = prefix;
        }

        public int getValue() {
            return value;
        }
    }

    private final long sessionId;
    private final Level level;
    private final String message;

    public Log(long sessionId, Level level, String message) {
        this.sessionId = sessionId;
        this.level = level;
        this.message = message;
    }

    public long getSessionId() {
        return sessionId;
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
