/*
 * Exposes FFmpegKit and FFprobeKit to a UTS plugin. Each operation either blocks and returns a
 * UTSJSONObject, or starts an async session and answers through the callbacks in an options
 * object. The async operations define local callback classes that hold the options and turn
 * ReturnCode, Log and Statistics objects into UTSJSONObject payloads. Each finished session
 * reaches one of success, cancel or fail, and complete is called after it. The ByJs functions turn
 * JSON-style option objects into typed options by wrapping every callback in a forwarding lambda,
 * then delegate to the typed function.
 */
package uts.sdk.modules.XFFfmpegPlusUTS

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegSession
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback
import com.arthenica.ffmpegkit.FFprobeKit
import com.arthenica.ffmpegkit.FFprobeSession
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback
import com.arthenica.ffmpegkit.Log
import com.arthenica.ffmpegkit.LogCallback
import com.arthenica.ffmpegkit.MediaInformation
import com.arthenica.ffmpegkit.MediaInformationSession
import com.arthenica.ffmpegkit.ReturnCode
import com.arthenica.ffmpegkit.Statistics
import com.arthenica.ffmpegkit.StatisticsCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.numberEquals

/**
 * Runs one ffmpeg command string and blocks the calling thread until it finishes. The result is an
 * object whose code is ReturnCode.SUCCESS or ReturnCode.CANCEL, or the raw return value plus msg
 * on any other outcome.
 */
val executeCommandSync = fun (cmd: String): Any {
    // FFmpegKit.execute only returns after the session has ended, so the return code read next is
    // already final.
    val session = FFmpegKit.execute(cmd) as FFmpegSession
    val returnCode = session.getReturnCode() as ReturnCode

    // SUCCESS
    if (ReturnCode.isSuccess(returnCode)) {
        // Success carries only the code field, with no output or message.
        return object : UTSJSONObject() {
            var code: Number = ReturnCode.SUCCESS
        }
    }

    // CANCEL
    else if (ReturnCode.isCancel(returnCode)) {
        return object : UTSJSONObject() {
            var code: Number = ReturnCode.CANCEL
        }
    }

    // ERROR
    else {
        // The error branch forwards the process return value unchanged, so callers must compare it
        // themselves to tell failure kinds apart.
        return object : UTSJSONObject() {
            var code: Number = returnCode.getValue()
            /**
             * The fail stack trace is filled only when the session ended through an exception, so
             * msg can be null for an ordinary non-zero exit.
             */
            var msg: String? = session.getFailStackTrace()
        }
    }
}

/**
 * Asks FFmpegKit to cancel either one session or every running session, then reports success and
 * complete at once. The result does not depend on whether a matching session existed.
 */
val stopCommand = fun (options: StopCommandOptions) {
    var sessionId = options.sessionId
    // A missing sessionId is treated the same as -1, so a call without an id stops everything.
    if (sessionId == null) {
        sessionId = -1;
    }
    // -1 cancels all running sessions
    if (numberEquals(sessionId, -1)) {
        FFmpegKit.cancel();
    } else {
        // The Number is narrowed to Long, which is the type FFmpegKit session ids use; a
        // fractional value is truncated here.
        FFmpegKit.cancel(sessionId.toLong());
    }
    // These callbacks only confirm that the cancel request was sent. The cancelled session still
    // reports on its own through its complete callback, which takes the cancel branch.
    options.success?.invoke(UTSJSONObject())
    options.complete?.invoke(UTSJSONObject())
}

/**
 * Reads container-level media information with ffprobe and answers through callbacks.
 * FFprobeKit.getMediaInformation is synchronous, so the caller's thread waits for the probe.
 */
val getMediaFileInfo = fun (options: FileOptions) {
    val infoSession = FFprobeKit.getMediaInformation(options.path) as MediaInformationSession

    // A null MediaInformation means ffprobe could not parse the file, for example when the path is
    // missing or the format is unknown. Fail and complete then both receive the same errMsg
    // object.
    if (infoSession.getMediaInformation() == null) {
        val res = object : UTSJSONObject() {
            var errMsg: String = "failed to get media information"
        };
        options.fail?.invoke(res)
        options.complete?.invoke(res)
        return;
    }

    // This reads the session's stored result again; the earlier null check is what allows the
    // non-null type here.
    val mediaInformation: MediaInformation = infoSession.getMediaInformation();

    // Every field is a string, exactly as ffprobe reports it. For example duration may come back
    // as "12.345000" seconds and size as a byte count in text, so callers must parse the numbers
    // themselves. A field is null when the container does not provide it.
    val res = object : UTSJSONObject() {
        var filename: String? = mediaInformation.getFilename()
        var format: String? = mediaInformation.getFormat()
        var duration: String? = mediaInformation.getDuration()
        var size: String? = mediaInformation.getSize()
        var bitrate: String? = mediaInformation.getBitrate()
    };

    options.success?.invoke(res)
    options.complete?.invoke(res)
}

/**
 * The blocking twin of getMediaFileInfo. It returns either the same five string fields or an
 * object holding only errMsg, so callers tell the cases apart by checking for errMsg.
 */
val getMediaFileInfoSync = fun (path: String): Any {
    val infoSession = FFprobeKit.getMediaInformation(path) as MediaInformationSession

    if (infoSession.getMediaInformation() == null) {
        return object : UTSJSONObject() {
            var errMsg: String = "failed to get media information"
        }
    }

    val mediaInformation: MediaInformation = infoSession.getMediaInformation();

    return object : UTSJSONObject() {
        var filename: String? = mediaInformation.getFilename()
        var format: String? = mediaInformation.getFormat()
        var duration: String? = mediaInformation.getDuration()
        var size: String? = mediaInformation.getSize()
        var bitrate: String? = mediaInformation.getBitrate()
    }
}


/**
 * Starts an ffmpeg command without blocking and sends its progress and outcome to the callbacks in
 * options. Log and statistics callbacks may fire many times while the command runs. The complete
 * callback fires once at the end, on a thread managed by FFmpegKit rather than the caller's
 * thread.
 */
fun executeCommand(options: CommandOptions) {
    // Local classes are used so that each callback keeps a reference to the options of this one
    // call, and concurrent commands never share callbacks.
    class IFFmpegSessionCompleteCallback: FFmpegSessionCompleteCallback {
        private val options: CommandOptions
        constructor(options: CommandOptions) {
            this.options = options
        }
        @Override
        override fun apply(session: FFmpegSession) {
            val returnCode = session.getReturnCode() as ReturnCode

            // SUCCESS
            if (ReturnCode.isSuccess(returnCode)) {
                // Success and complete get two separate empty objects, so changing one payload
                // does not affect the other.
                options.success?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // CANCEL
            else if (ReturnCode.isCancel(returnCode)) {
                options.cancel?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // ERROR
            else {
                // On error, fail and complete receive the same object, which holds the return
                // value and an optional stack trace.
                val res = object : UTSJSONObject() {
                    var code: Number = returnCode.getValue()
                    var msg: String? = session.getFailStackTrace()
                };
                options.fail?.invoke(res)
                options.complete?.invoke(res)
            }
        }

    }

    // Receives each log line ffmpeg produces for the session. The payload carries the session id,
    // so one handler can tell several concurrent sessions apart.
    class ILogCallback: LogCallback {
        private val options: CommandOptions
        constructor(options: CommandOptions) {
            this.options = options
        }
        @Override
        override fun apply(log: Log) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = log.getSessionId()
                // The level is the numeric value of FFmpegKit's Level enum, not its name, so
                // filtering by severity means comparing numbers.
                var level: Number = log.getLevel().getValue()
                var message: String? = log.getMessage()
            };
            options.log?.invoke(res)
        }

    }

    // Receives the periodic progress reports that FFmpegKit sends while encoding. Each report is
    // copied into a flat object with numeric fields.
    class IStatisticsCallback: StatisticsCallback {
        private val options: CommandOptions
        constructor(options: CommandOptions) {
            this.options = options
        }
        @Override
        override fun apply(statistics: Statistics) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = statistics.getSessionId()
                var videoFrameNumber: Number = statistics.getVideoFrameNumber()
                var videoFps: Number = statistics.getVideoFps()
                var videoQuality: Number = statistics.getVideoQuality()
                var size: Number = statistics.getSize()
                var time: Number = statistics.getTime()
                var bitrate: Number = statistics.getBitrate()
                var speed: Number = statistics.getSpeed()
            };
            options.statistics?.invoke(res)
        }

    }

    // The command string is split into arguments by FFmpegKit's own parser, so a path that
    // contains spaces must be quoted inside cmd.
    FFmpegKit.executeAsync(
        options.cmd,
        IFFmpegSessionCompleteCallback(options),
        ILogCallback(options),
        IStatisticsCallback(options))
}

/**
 * Joins two audio files into targetPath with ffmpeg's concat protocol and stream copy, without
 * re-encoding. This needs both inputs to share a format that can be joined byte by byte.
 */
fun audioMerge (options: AudioMergeOptions) {

    class IFFmpegSessionCompleteCallback: FFmpegSessionCompleteCallback {
        private val options: AudioMergeOptions
        constructor(options: AudioMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(session: FFmpegSession) {
            val returnCode = session.getReturnCode() as ReturnCode

            // SUCCESS
            if (ReturnCode.isSuccess(returnCode)) {
                options.success?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // CANCEL
            else if (ReturnCode.isCancel(returnCode)) {
                options.cancel?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // ERROR
            else {
                val res = object : UTSJSONObject() {
                    var code: Number = returnCode.getValue()
                    var msg: String? = session.getFailStackTrace()
                };
                options.fail?.invoke(res)
                options.complete?.invoke(res)
            }
        }

    }

    class ILogCallback: LogCallback {
        private val options: AudioMergeOptions
        constructor(options: AudioMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(log: Log) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = log.getSessionId()
                var level: Number = log.getLevel().getValue()
                var message: String? = log.getMessage()
            };
            options.log?.invoke(res)
        }

    }

    class IStatisticsCallback: StatisticsCallback {
        private val options: AudioMergeOptions
        constructor(options: AudioMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(statistics: Statistics) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = statistics.getSessionId()
                var videoFrameNumber: Number = statistics.getVideoFrameNumber()
                var videoFps: Number = statistics.getVideoFps()
                var videoQuality: Number = statistics.getVideoQuality()
                var size: Number = statistics.getSize()
                var time: Number = statistics.getTime()
                var bitrate: Number = statistics.getBitrate()
                var speed: Number = statistics.getSpeed()
            };
            options.statistics?.invoke(res)
        }

    }

    // The arguments are passed as an array, so paths with spaces need no quoting. The two input
    // paths are joined with '|' into a single concat input, so neither path may contain '|'.
    FFmpegKit.executeWithArgumentsAsync(
        _uA(
            "-i", "concat:${options.onePath}|${options.twoPath}", "-acodec", "copy", options.targetPath
        ).toTypedArray(),
        IFFmpegSessionCompleteCallback(options),
        ILogCallback(options),
        IStatisticsCallback(options))
}

/**
 * Muxes a video file and an audio file into targetPath. The video stream is copied unchanged and
 * the audio is re-encoded to AAC.
 */
fun videoMerge (options: VideoMergeOptions) {

    class IFFmpegSessionCompleteCallback: FFmpegSessionCompleteCallback {
        private val options: VideoMergeOptions
        constructor(options: VideoMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(session: FFmpegSession) {
            val returnCode = session.getReturnCode() as ReturnCode

            // SUCCESS
            if (ReturnCode.isSuccess(returnCode)) {
                options.success?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // CANCEL
            else if (ReturnCode.isCancel(returnCode)) {
                options.cancel?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // ERROR
            else {
                val res = object : UTSJSONObject() {
                    var code: Number = returnCode.getValue()
                    var msg: String? = session.getFailStackTrace()
                };
                options.fail?.invoke(res)
                options.complete?.invoke(res)
            }
        }

    }

    class ILogCallback: LogCallback {
        private val options: VideoMergeOptions
        constructor(options: VideoMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(log: Log) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = log.getSessionId()
                var level: Number = log.getLevel().getValue()
                var message: String? = log.getMessage()
            };
            options.log?.invoke(res)
        }

    }

    class IStatisticsCallback: StatisticsCallback {
        private val options: VideoMergeOptions
        constructor(options: VideoMergeOptions) {
            this.options = options
        }
        @Override
        override fun apply(statistics: Statistics) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = statistics.getSessionId()
                var videoFrameNumber: Number = statistics.getVideoFrameNumber()
                var videoFps: Number = statistics.getVideoFps()
                var videoQuality: Number = statistics.getVideoQuality()
                var size: Number = statistics.getSize()
                var time: Number = statistics.getTime()
                var bitrate: Number = statistics.getBitrate()
                var speed: Number = statistics.getSpeed()
            };
            options.statistics?.invoke(res)
        }

    }

    // Passing the arguments as an array keeps each path as one argument even when it contains
    // spaces. ffmpeg's default stream selection chooses the video and audio streams from the two
    // inputs.
    FFmpegKit.executeWithArgumentsAsync(
        _uA(
            "-i", options.videoPath, "-i", options.audioPath, "-c:v", "copy", "-c:a", "aac", "-strict", "experimental", options.targetPath
        ).toTypedArray(),
        IFFmpegSessionCompleteCallback(options),
        ILogCallback(options),
        IStatisticsCallback(options))
}

/**
 * Runs an ffprobe command without blocking and reports through the same success, cancel, fail and
 * complete pattern as executeCommand. The probe's printed output reaches the caller only through
 * log callbacks.
 */
fun executeFFprobeCommand(options: CommandOptions) {
    class IFFprobeSessionCompleteCallback: FFprobeSessionCompleteCallback {
        private val options: CommandOptions
        constructor(options: CommandOptions) {
            this.options = options
        }
        @Override
        override fun apply(session: FFprobeSession) {
            val returnCode = session.getReturnCode() as ReturnCode

            // SUCCESS
            if (ReturnCode.isSuccess(returnCode)) {
                options.success?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // CANCEL
            else if (ReturnCode.isCancel(returnCode)) {
                options.cancel?.invoke(UTSJSONObject())
                options.complete?.invoke(UTSJSONObject())
            }

            // ERROR
            else {
                val res = object : UTSJSONObject() {
                    var code: Number = returnCode.getValue()
                    var msg: String? = session.getFailStackTrace()
                };
                options.fail?.invoke(res)
                options.complete?.invoke(res)
            }
        }

    }

    class ILogCallback: LogCallback {
        private val options: CommandOptions
        constructor(options: CommandOptions) {
            this.options = options
        }
        @Override
        override fun apply(log: Log) {
            val res = object : UTSJSONObject() {
                var sessionId: Number = log.getSessionId()
                var level: Number = log.getLevel().getValue()
                var message: String? = log.getMessage()
            };
            options.log?.invoke(res)
        }

    }

    // FFprobeKit.executeAsync accepts only a complete callback and a log callback, so
    // options.statistics is never called for ffprobe commands.
    FFprobeKit.executeAsync(
        options.cmd,
        IFFprobeSessionCompleteCallback(options),
        ILogCallback(options))
}

/**
 * Adapts a JSON-style options object to CommandOptions. Each callback becomes a lambda that uses a
 * safe call, so a missing JS handler becomes a no-op instead of a null dereference.
 */
fun executeCommandByJs(options: CommandOptionsJSONObject) {
    // The arguments are positional, so their order must match the parameter order of
    // CommandOptions.
    executeCommand(
        CommandOptions(
            options.cmd,
            {result -> options.start?.invoke(result) },
            {result -> options.success?.invoke(result) },
            {result -> options.cancel?.invoke(result) },
            {result -> options.fail?.invoke(result) },
            {result -> options.log?.invoke(result) },
            {result -> options.statistics?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}
/**
 * Calls executeCommandSync directly, so it blocks the calling thread in the same way.
 */
fun executeCommandSyncByJs(cmd: String): Any {
    return executeCommandSync(cmd);
}
/**
 * Only success and complete are forwarded, because stopCommand never reports failure.
 */
fun stopCommandByJs(options: StopCommandOptionsJSONObject) {
    stopCommand(
        StopCommandOptions(
            options.sessionId,
            {result -> options.success?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}

/**
 * Copies the three paths unchanged and wraps the seven callbacks in lambdas. The order must match
 * the AudioMergeOptions parameters.
 */
fun audioMergeByJs(options: AudioMergeOptionsJSONObject) {
    audioMerge(
        AudioMergeOptions(
            options.onePath,
            options.twoPath,
            options.targetPath,
            {result -> options.start?.invoke(result) },
            {result -> options.success?.invoke(result) },
            {result -> options.cancel?.invoke(result) },
            {result -> options.fail?.invoke(result) },
            {result -> options.log?.invoke(result) },
            {result -> options.statistics?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}

/**
 * Has the same shape as audioMergeByJs. Here the first two paths are the video source and the
 * audio source, in that order.
 */
fun videoMergeByJs(options: VideoMergeOptionsJSONObject) {
    videoMerge(
        VideoMergeOptions(
            options.videoPath,
            options.audioPath,
            options.targetPath,
            {result -> options.start?.invoke(result) },
            {result -> options.success?.invoke(result) },
            {result -> options.cancel?.invoke(result) },
            {result -> options.fail?.invoke(result) },
            {result -> options.log?.invoke(result) },
            {result -> options.statistics?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}

/**
 * The fail callback is forwarded because getMediaFileInfo reports unreadable files through fail
 * and then complete.
 */
fun getMediaFileInfoByJs(options: FileOptionsJSONObject) {
    getMediaFileInfo(
        FileOptions(
            options.path,
            {result -> options.success?.invoke(result) },
            {result -> options.fail?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}

/**
 * Returns getMediaFileInfoSync's object unchanged, so callers must check for errMsg themselves.
 */
fun getMediaFileInfoSyncByJs(path: String): Any {
    return getMediaFileInfoSync(path);
}


/**
 * Builds the same CommandOptions as executeCommandByJs. The statistics callback is wrapped here,
 * but ffprobe sessions never call it.
 */
fun executeFFprobeCommandByJs(options: CommandOptionsJSONObject) {
    executeFFprobeCommand(
        CommandOptions(
            options.cmd,
            {result -> options.start?.invoke(result) },
            {result -> options.success?.invoke(result) },
            {result -> options.cancel?.invoke(result) },
            {result -> options.fail?.invoke(result) },
            {result -> options.log?.invoke(result) },
            {result -> options.statistics?.invoke(result) },
            {result -> options.complete?.invoke(result) }
        ));
}
