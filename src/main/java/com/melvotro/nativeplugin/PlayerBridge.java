/*
 * Offers play, pause, resume, seek and getFileInfo to JavaScript and runs one audio session at a
 * time with either MediaPlayer or ExoPlayer. API work is posted to a single worker looper thread
 * (runOnWorker), which also hosts the 80 ms progress timers and the audio-focus reactions. Each
 * play stamps a PlaySession with an incremented sessionId; listeners, timers and decoding compare
 * that stamp with the static sessionId and go quiet once a newer play starts. sendStatus carries
 * status and progress; progress can include mono 16-bit PCM from a background MediaCodec decode or
 * from an ExoPlayer audio processor.
 */
package com.melvotro.nativeplugin;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.audio.AudioProcessor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// 通过MediaPlayer和ExoPlayer播放音频
public final class PlayerBridge {
    /**
     * Shared by every class in this package; it is the plugin's pluginLog.
     */
    public static PluginCore.Logger logger = MelvoTroNativePlugin.pluginLog;
    /**
     * Created on first use by runOnWorker on a dedicated looper thread; API callbacks, focus
     * callbacks and both progress timers are posted here.
     */
    static android.os.Handler handler;//播放循环使用的worker线程所属的handler
    /**
     * A session counts as current only while its own sessionId equals this value; startPlayer, the
     * listeners, the timers and the decode task all check it.
     */
    static long sessionId = 0;             // 累加递增，play时判断是否停止播放
    /**
     * Set by openSource after the previous session has been released; pause, resume, seek and the
     * focus callbacks act on it.
     */
    static PlaySession currentSession;
    /**
     * Cached so that requestAudioFocus asks AudioManager only while this is false; only a
     * permanent focus loss clears it.
     */
    private static boolean audioFocusGranted;  // 是否有音频焦点
    /**
     * play, pause, resume and seek reset this to 0, so an explicit call cancels any pending
     * auto-resume.
     */
    static int autoResumeState;      // 自动恢复播放的状态 -1被永久占用不自动恢复,0不需要自动恢复,1需要自动恢复
    /**
     * Guards the one-time start of the worker thread in runOnWorker.
     */
    private static final byte[] lock = new byte[0];

    /**
     * 开始播放
     */
    public static void play(PluginCore.ApiRequest request) {
        // Missing arguments become empty strings, so the checks below never see null.
        String path = request.args.getString("path");
        String skey = request.args.getString("skey");
        String playImpl = request.args.getString("playImpl");
        String reqFilePs = request.args.getString("reqFilePs");
        if (path == null) path = "";
        if (skey == null) skey = "";
        if (playImpl == null) playImpl = "";
        if (reqFilePs == null) reqFilePs = "";
        autoResumeState = 0;
        PlaySession session = new PlaySession();
        // Incrementing first makes every session from an earlier play stale at once, even before
        // startPlayer runs on the worker.
        session.sessionId = (sessionId += 1);
        session.path = path;
        session.fileSource = MediaUtils.parseMediaRef(path);
        session.skey = skey;
        // Permission checking stays on unless reqFilePs is exactly "false"; MediaPlayer is used
        // unless playImpl is exactly "ExoPlayer".
        session.requireFile = !"false".equals(reqFilePs);
        session.isExoPlayer = "ExoPlayer".equals(playImpl);
        PlayerBridge.logger.info("playStart", (session.isExoPlayer ? "ExoPlayer" : "MediaPlayer") + " 参数 path:" + path + " skey:" + skey + " playImpl:" + playImpl + " reqFilePs:" + session.requireFile);
        startPlayer(session, request);
    }

    /**
     * 获取文件信息
     *
     * @param request path 文件路径 reqFilePs 是否需要权限等信息，不为false则为需要,false为不需要
     */
    public static void getFileInfo(PluginCore.ApiRequest request) {
        String path = request.args.getString("path");
        String reqFilePs = request.args.getString("reqFilePs");
        if (path == null) path = "";
        if (reqFilePs == null) reqFilePs = "";
        MediaUtils.MediaRef source = MediaUtils.parseMediaRef(path);
        // With reqFilePs "false" no permission is requested, and any exception ends in a
        // fileNoPermission result.
        boolean skipPermissionCheck = "false".equals(reqFilePs);
        JSONObject data = new JSONObject();
        data.put("errLevel", 0);
        try {
            // 先查询文件的真实路径
            if (source != null) {
                // A media reference yields its content URI; a plain path is resolved through
                // PluginApi to an absolute path; an empty path sets no url.
                data.put("url", source.toUri().toString());
            } else if (path.length() > 0) {
                File file = PluginCore.PluginApi.resolvePath(request, path);
                data.put("url", file.getAbsolutePath());
            }
            // Existence is checked only when permission is skipped or audio access is already
            // granted; otherwise the throw sends control to the permission request in the catch.
            if (skipPermissionCheck || PluginCore.PluginApi.audioGranted) {
                boolean fileExists = false;
                if (source != null) {
                    try {
                        fileExists = source.isInLibrary(request.api.context);
                    } catch (Exception ignore) {
                    }
                } else if (path.length() > 0) {
                    File inputFile = PluginCore.PluginApi.resolvePath(request, path);
                    if (inputFile.exists()) {
                        fileExists = true;
                    }
                }
                // Results use errLevel 0 when found, 2 with type fileNotExists, and 1 with
                // fileNoPermission in the catch; all of them arrive through success, never fail.
                if (!fileExists) {
                    data.put("type", "fileNotExists");
                    data.put("errLevel", 2);//文件不存在
                }
                request.success(data);
            } else {
                throw new Exception("check file");
            }
        } catch (Exception e) {
            if (skipPermissionCheck) {
                data.put("type", "fileNoPermission");
                data.put("errLevel", 1);//无权访问
                request.success(data);
                return;
            }
            // A non-null result other than "userCall" counts as a grant and the whole lookup is
            // retried; a null result reports fileNoPermission; "userCall" sends nothing at this
            // point.
            PluginCore.PluginApi.requestMediaPermissions(request, true, false, false, (userCall, errOrNull) -> {
                if (!"userCall".equals(userCall)) {
                    if (userCall != null) {
                        getFileInfo(request);
                    } else {
                        data.put("type", "fileNoPermission");
                        data.put("errLevel", 1);//无权访问
                        request.success(data);
                    }
                }
                return true;
            });
        }
    }

    /**
     * Builds a time status with position and duration in ms, the PCM sample rate (pcmSR), and
     * either pcmErr or the PCM gathered since the last report as Base64 (pcmB64). Sessions that
     * are no longer current are ignored.
     */
    static void reportProgress(PlaySession session) {
        if (session.sessionId != sessionId) return;
        // Before started is set, the stored values (0 at first) are sent unchanged; Math.max turns
        // negative readings, such as ExoPlayer's unset duration, into 0.
        if (session.started) {
            if (session.exoPlayer != null) {
                session.currentTime = Math.max(0, session.exoPlayer.getCurrentPosition());
                session.duration = Math.max(0, session.exoPlayer.getDuration());
            }
            if (session.mediaPlayer != null) {
                session.currentTime = Math.max(0, session.mediaPlayer.getCurrentPosition());
                session.duration = Math.max(0, session.mediaPlayer.getDuration());
            }
        }
        // 返回状态给js
        JSONObject data = new JSONObject();
        data.put("currentTime", session.currentTime);
        data.put("duration", session.duration);
        data.put("pcmSR", session.sampleRate);
        if (session.pcmError.length() > 0) {
            data.put("pcmErr", session.pcmError);
            // With a PCM error the lists still rotate so pendingChunks cannot keep growing, but
            // the data rotated out of pcmChunks is dropped.
            synchronized (session) {
                session.pcmChunks = session.pendingChunks;
                session.pendingChunks = new ArrayList<>();
            }
        } else {
            ArrayList<byte[]> pcmChunks;
            // Rotation under the session lock: pcmChunks is taken for sending, pendingChunks
            // becomes the next pcmChunks, and a fresh pendingChunks collects new audio. The
            // ExoPlayer processor adds to pendingChunks, so its data goes out one report later;
            // MediaProgressTimer adds straight to pcmChunks on this same thread, so its slice goes
            // out in the report it triggers.
            synchronized (session) {
                pcmChunks = session.pcmChunks;
                session.pcmChunks = session.pendingChunks;
                session.pendingChunks = new ArrayList<>();
            }
            // Chunks are joined in order into one array, e.g. 7056 and 3528 bytes become 10584
            // bytes, then Base64-encoded without line breaks; nothing is added when the total is
            // 0.
            int length = 0;
            for (byte[] ba : pcmChunks) {
                length += ba.length;
            }
            if (length > 0) {
                byte[] pcmAll = new byte[length];
                int index = 0;
                for (byte[] ba : pcmChunks) {
                    System.arraycopy(ba, 0, pcmAll, index, ba.length);
                    index += ba.length;
                }
                data.put("pcmB64", Base64.encodeToString(pcmAll, Base64.NO_WRAP));
            }
        }
        sendStatus(session, "time", 0, data);
    }

    /**
     * State of one play call, read and written by the worker thread, the decode thread and
     * ExoPlayer's audio thread; the two chunk lists are swapped and filled under the session's
     * monitor.
     */
    static final class PlaySession {
        public long sessionId = 0;
        public boolean isExoPlayer = false;    // 使用ExoPlayer还是MediaPlayer
        public boolean requireFile = false;    // 是否检查文件权限
        public String path = "";               // 音频路径
        public String resolvedUrl = null;      // 播放的文件真实路径
        public MediaUtils.MediaRef fileSource = null;
        public String skey = "";               // 每段音频的唯一id，回调使用
        public ExoPlayer exoPlayer = null;     // 播放对象
        public MediaPlayer mediaPlayer = null; // 播放对象
        public PcmDecoder decoder = null;      // pcm解码器
        public boolean started = false;        // 是否开始播放了
        public boolean paused = false;         // 是否暂停
        public long currentTime = 0;           // 当前播放位置
        public long duration = 0;              // 总时间
        /**
         * Empty means no error. Every writer sets it only while it is still empty, so the first
         * reason is kept; a non-empty value stops PCM collection and is sent as pcmErr.
         */
        public String pcmError = "";           // pcm解码错误原因
        /**
         * Set from the track format by the decoder (MediaPlayer) or by
         * PlayerAudioProcessor.configure (ExoPlayer); 0 until then.
         */
        public int sampleRate = 0;             // 采样率
        public ArrayList<byte[]> pcmChunks = new ArrayList<>();   // 返回给js的数据
        public ArrayList<byte[]> pendingChunks = new ArrayList<>(); // 还没返回给js的数据

        public String describeSource() {
            // Takes the text after the last dot when no slash or backslash follows it, e.g.
            // "music/a.mp3" gives MP3. It then appends a label and resolvedUrl in brackets; a null
            // resolvedUrl prints as null, and a path without such an extension yields only the
            // label part.
            Matcher matcher = Pattern.compile("\\.([^\\\\/]+)$").matcher(this.path);
            String type = matcher.find() ? matcher.group(1) : "";
            if (type == null) type = "";
            type = type.toUpperCase() + "文件路径[" + resolvedUrl + "]";
            return type;
        }
    }

    /**
     * 解码线程使用，将解码结果写入缓存文件，并提供按位置读取的缓存
     */
    public static final class PcmDecoder {
        PlaySession session;                     // 所属的play对象
        MediaExtractor extractor;               // 解码器1
        MediaCodec codec;                       // 解码器2
        private Context context;
        /**
         * Bytes written to the temp file so far; loadCacheRange rejects ranges that end beyond it.
         */
        private int decodedBytes = 0;           // 解码后pcm的长度
        /**
         * Shared by the decode thread, which appends, and the worker thread, which reads in
         * loadCacheRange; both hold the decoder's monitor while using it.
         */
        RandomAccessFile tempAccess;     // 文件读写
        private File tempFile;                  // 临时缓存文件
        int lastSeekMs = 0;                     // 最后一次seek到的位置，根据lastSeekMs、currentTime、sampleRate计算需要从缓存中取多大的片段
        // 1M
        byte[] cache = new byte[1024 * 1024];
        int cacheLength = 0;                    // cache里当前实际长度，最大1M
        int cacheOffset = 0;                    // cache从哪个字节位置开始缓存的

        /**
         * Uses the external cache dir, or the internal one when that is unavailable. The file name
         * is fixed, so each new decoder truncates the previous session's data to length 0.
         */
        public PcmDecoder(Context context, PlaySession session) throws IOException {
            this.session = session;
            this.context = context;
            // 打开文件
            File dataDir = context.getExternalCacheDir();
            if (dataDir == null) dataDir = context.getCacheDir();
            this.tempFile = new File(dataDir, "temp-MediaPlayerDecode.pcm");
            this.tempAccess = new RandomAccessFile(tempFile, "rw");
            this.tempAccess.setLength(0);
            this.tempAccess.seek(0);
        }

        /**
         * Decodes the first audio track to 16-bit PCM, mixes it to mono and appends it to the temp
         * file, while the start of the data also fills the in-memory cache. Failures before the
         * decode loop throw RuntimeException, which PcmDecodeTask catches.
         */
        public final void decodeAudio() {
            long startTime = System.currentTimeMillis();
            // 1、创建 MediaExtractor 并设置其数据源
            extractor = new MediaExtractor();
            try {
                // A media reference is opened through its URI with the context; otherwise
                // resolvedUrl, set by openSource, serves as a file path.
                if (session.fileSource != null) {
                    extractor.setDataSource(context, session.fileSource.toUri(), null);
                } else {
                    extractor.setDataSource(session.resolvedUrl);
                }
            } catch (Exception e) {
                PlayerBridge.logger.error("MediaPlayerDecode", "音频打开错误：" + e.toString());
                throw new RuntimeException("音频打开错误：" + e.getMessage());
            }
            // 2、遍历所有的轨道，找到音频的轨道
            int audioTrackIndex = -1;
            // The first track whose MIME type starts with audio/ is used; any others are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    break;
                }
            }
            if (audioTrackIndex == -1) {
                PlayerBridge.logger.error("MediaPlayerDecode", "音频中未找到音轨");
                throw new RuntimeException("音频中未找到音轨");
            }
            // 3、获取音频轨道的 MediaFormat
            extractor.selectTrack(audioTrackIndex);
            MediaFormat format = extractor.getTrackFormat(audioTrackIndex);
            // Once stored, the rate lets MediaProgressTimer begin slicing and is sent to
            // JavaScript as pcmSR.
            this.session.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            if (channelCount <= 0) {
                PlayerBridge.logger.error("MediaPlayerDecode", "音频中未找到声道");
                throw new RuntimeException("音频中未找到声道");
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            // 4、获取对应的 MediaCodec 解码器
            JSONArray codecs = new JSONArray();
            String codecName = "";
            try {
                MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
                // When no decoder fits, the result is null. Every decoder name and its types are
                // then logged, and the thrown error names the MIME type.
                codecName = codecList.findDecoderForFormat(format);
                if (codecName != null) {
                    codec = MediaCodec.createByCodecName(codecName);
                } else {
                    for (MediaCodecInfo mc : codecList.getCodecInfos()) {
                        if (mc.isEncoder()) continue;
                        JSONObject data = new JSONObject();
                        data.put("name", mc.getName());
                        data.put("types", mc.getSupportedTypes());
                        codecs.add(data);
                    }
                    if (session.pcmError.length() == 0) {
                        session.pcmError = "当前系统不支持解码[" + mime + "]，" + session.describeSource();
                    }
                    throw new Exception("未找到" + mime + "的codec");
                }
            } catch (Exception e) {
                PlayerBridge.logger.error("MediaPlayerDecode", "当前系统不支持解码[" + mime + "]：" + e.toString() + " codecs:" + codecs.toJSONString());
                throw new RuntimeException("当前系统不支持解码[" + mime + "]");
            }
            // 5、配置 MediaCodec
            try {
                // No surface and no crypto are given, so decoded output stays in the byte buffers
                // read below.
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Exception e) {
                PlayerBridge.logger.error("MediaPlayerDecode", "解码器打开错误：" + e.toString());
                throw new RuntimeException("解码器打开错误：" + e.getMessage());
            }
            PlayerBridge.logger.info("MediaPlayerDecode", "解码参数 sampleRate:" + session.sampleRate + " channelCount:" + channelCount + " mime:" + mime + " codec:" + codecName);
            // 6、开始解码
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean allInputExtracted = false;
            boolean allInputDecoded = false;

            // The loop also stops early once releasePlayer nulls mediaPlayer or another play
            // changes sessionId; the temp file then holds only what was decoded so far.
            while (!allInputDecoded && session.mediaPlayer != null && session.sessionId == PlayerBridge.sessionId) {
                // 先填入需要解码的
                if (!allInputExtracted) {
                    // Each pass queues at most one input sample, waiting up to 1 s for a free
                    // buffer. A negative sample size means the extractor is exhausted, so an empty
                    // end-of-stream buffer is queued.
                    int inputBufferId = codec.dequeueInputBuffer(1000000L);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = inputBuffers[inputBufferId];
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            allInputExtracted = true;
                            codec.queueInputBuffer(inputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            long presentationTimeUs = extractor.getSampleTime();
                            codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, 0);
                            extractor.advance();
                        }
                    }
                }
                // 再取出解码后的数据
                int outputBufferId = codec.dequeueOutputBuffer(info, 1000000L);
                if (outputBufferId >= 0) {
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        allInputDecoded = true;
                    }
                    ByteBuffer outputBuffer = outputBuffers[outputBufferId];
                    // The bytes are copied out before releaseOutputBuffer hands the buffer back to
                    // the codec.
                    byte[] chunk = new byte[info.size];
                    outputBuffer.get(chunk); // 获取pcm数据
                    outputBuffer.clear();
                    codec.releaseOutputBuffer(outputBufferId, false);
                    // 如果是多声道，要求各声道平均到缓冲区中
                    if (channelCount > 1) {
                        int outputLen = chunk.length / channelCount;
                        byte[] output = new byte[outputLen];
                        int index1 = 0;
                        int index2 = 0;
                        while (index1 < chunk.length) {
                            // 累加每个声道的数值
                            int sum = 0;
                            for (int i = 0; i < channelCount; i++) {
                                // The shifts sign-extend the high byte before the low byte is ORed
                                // in, which gives the signed sample value.
                                sum += (chunk[index1++] & 0xFF) | ((chunk[index1++] & 0xFF) << 8) << 16 >> 16;
                            }
                            sum = sum / channelCount;
                            // 平均值写入新的缓冲区
                            output[index2++] = (byte) (sum & 0xFF);
                            output[index2++] = (byte) ((sum >> 8) & 0xFF);
                        }
                        chunk = output;
                    }
                    // 存缓存
                    synchronized (PcmDecoder.this) {
                        // 存入cache
                        if (cacheOffset == 0 && cacheLength + chunk.length < 1024 * 1024) {
                            if (cacheLength + chunk.length > cache.length) {
                                byte[] newCache = new byte[Math.max(cacheLength + chunk.length, cache.length + 1024 * 1024)];
                                System.arraycopy(this.cache, 0, newCache, 0, this.cache.length);
                                this.cache = newCache;
                            }
                            System.arraycopy(chunk, 0, this.cache, cacheLength, chunk.length);
                            cacheLength += chunk.length;
                        }
                        // 写入文件
                        try {
                            // The file pointer is at the end of the data here because
                            // loadCacheRange restores it after each read.
                            this.tempAccess.write(chunk);
                        } catch (Exception e) {
                            PlayerBridge.logger.error("MediaPlayerDecode", "解码写入文件错误：" + e.toString());
                            throw new RuntimeException("解码写入文件错误：" + e.getMessage());
                        }
                        decodedBytes += chunk.length;
                    }
                }
            }
            // An early stop is not logged as complete.
            if (allInputDecoded) {
                PlayerBridge.logger.info("MediaPlayerDecode", "解码完成，耗时" + (System.currentTimeMillis() - startTime) + "ms " + session.sampleRate + " " + decodedBytes + "字节");
            }
            // 7、释放资源
            extractor.release();
            extractor = null;
            codec.release();
            codec = null;
        }

        /**
         * 从文件里加载指定位置的数据缓存到本地
         */
        final void loadCacheRange(int startPos, int endPos) {
            // Holding the decoder monitor keeps a read from interleaving with an append. A range
            // ending past decodedBytes is not decoded yet and is left for a later tick. Otherwise
            // up to 1 MB from startPos, capped at decodedBytes, replaces the cache, e.g. startPos
            // 2,000,000 with 2,500,000 bytes decoded reads 500,000 bytes.
            synchronized (this) {
                if (decodedBytes < endPos) return;
                long randomPos = -1;
                try {
                    randomPos = this.tempAccess.getFilePointer();
                    this.tempAccess.seek(startPos);
                    byte[] buffer = new byte[Math.min(1024 * 1024 + startPos, decodedBytes) - startPos];
                    int readLen = this.tempAccess.read(buffer);
                    // A short read is allowed; only readLen bytes are treated as cached.
                    System.arraycopy(buffer, 0, this.cache, 0, readLen);
                    this.cacheLength = readLen;
                    this.cacheOffset = startPos;
                } catch (Exception ignore) {
                } finally {
                    // 恢复pointer，不影响自动解码写文件
                    if (randomPos != -1) {
                        try {
                            this.tempAccess.seek(randomPos);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
    }

    /**
     * 采集ExoPlayer输出的16位pcm，各声道平均为单声道后返回给js
     */
    public static final class PlayerAudioProcessor implements AudioProcessor {
        private boolean is16Bit = false;
        private int channelCount = 0;
        private PlaySession session;                // 所属的play对象
        private ByteBuffer outBuffer;               // 输出pcm的缓冲区
        int flushState = 0;                         // 结束的状态 0:未结束 1:结束中 2:已结束

        public PlayerAudioProcessor(PlaySession session) {
            this.session = session;
        }

        @Override
        public final boolean isActive() {
            return true; // 如果实现该方法返回 false，ExoPlayer将忽略该处理器的操作
        }

        @Override
        public final AudioFormat configure(AudioFormat inputAudioFormat) {
            PlayerBridge.logger.info("PlayerAudioProcessor configure", inputAudioFormat.toString());
            is16Bit = inputAudioFormat.encoding == C.ENCODING_PCM_16BIT;
            channelCount = inputAudioFormat.channelCount;
            session.sampleRate = inputAudioFormat.sampleRate;
            if (session.pcmError.length() == 0) {
                if (!is16Bit) {
                    session.pcmError = "不支持的AudioFormat[" + inputAudioFormat.encoding + "]，" + session.describeSource();
                } else if (channelCount <= 0) {
                    session.pcmError = "不支持的声道数" + channelCount + "，" + session.describeSource();
                }
            }
            return inputAudioFormat;
        }

        @Override
        public final void queueInput(ByteBuffer inputBuffer) {
            // All input is copied into outBuffer, and put drains inputBuffer in the process;
            // getOutput hands that same data on unchanged. The buffer is reallocated only when it
            // is too small.
            int byteLen = inputBuffer.remaining();
            if (outBuffer == null || outBuffer.capacity() < byteLen) {
                outBuffer = ByteBuffer.allocate(byteLen);
            } else {
                outBuffer.clear();
            }
            outBuffer.put(inputBuffer);
            outBuffer.flip();
            if (is16Bit && session.pcmError.length() <= 0) {
                byte[] byteArr = outBuffer.array();
                if (byteLen != 0) {
                    // Input must be whole frames of channelCount 2-byte samples, so stereo needs a
                    // multiple of 4; 4098 bytes would record an error and end collection for the
                    // session.
                    if (byteLen % (channelCount * 2) != 0) {
                        session.pcmError = "音频数据不支持的长度" + byteLen + "%" + (this.channelCount * 2);
                        return;
                    }
                    // Samples are read little-endian and sign-extended by the <<16 >>16 pair.
                    int[] intArr = new int[byteLen / 2];
                    for (int i = 0, ia = 0; ia < intArr.length; ia++) {
                        intArr[ia] = ((byteArr[i++] & 0xFF) | ((byteArr[i++] & 0xFF) << 8)) << 16 >> 16;
                    }
                    int[] intArr2 = intArr;
                    // 单声道故意不处理，直接返回原始的
                    if (channelCount != 1) {
                        // 如果是多声道，要求各声道平均到缓冲区中
                        int channelLen = intArr.length / channelCount;
                        // Integer averaging truncates toward zero, e.g. stereo samples 301 and 100
                        // give 200; the result has one sample per frame.
                        intArr2 = new int[channelLen];
                        int index1 = 0;
                        int index2 = 0;
                        while (index1 < intArr.length) {
                            int sum = 0;
                            for (int i = 0; i < channelCount; i++) {
                                sum += intArr[index1++];
                            }
                            // 平均值写入新的缓冲区
                            intArr2[index2++] = sum / channelCount;
                        }
                    }
                    // 转为byte
                    byteArr = new byte[intArr2.length * 2];
                    // Mono samples are written back as little-endian bytes; an average of 16-bit
                    // samples always fits in 16 bits.
                    int bi = 0;
                    for (int i : intArr2) {
                        byteArr[bi++] = (byte) (i & 0xFF);
                        byteArr[bi++] = (byte) ((i >> 8) & 0xFF);
                    }
                    // The worker thread rotates the lists in reportProgress while the audio
                    // thread adds here, so both hold the session's lock.
                    synchronized (session) {
                        session.pendingChunks.add(byteArr);
                    }
                }
            }
        }

        @Override
        public final void queueEndOfStream() {
            this.flushState = 1;
        }

        @Override
        public final ByteBuffer getOutput() {
            // The first getOutput after the end of stream moves the state to 2, after which
            // isEnded reports true until flush or reset.
            if (this.flushState == 1) {
                this.flushState = 2;
            }
            // Returns the buffer filled by the last queueInput, or an empty buffer before any
            // input has arrived.
            return outBuffer != null ? outBuffer : ByteBuffer.allocate(0);
        }

        @Override
        public final boolean isEnded() {
            return flushState == 2;
        }

        @Override
        public final void flush() {
            // Only the end-of-stream state is cleared; outBuffer and the recorded format stay as
            // they were.
            this.flushState = 0;
        }

        @Override
        public final void reset() {
            this.flushState = 0;
        }
    }

    /**
     * Posts callback to the worker looper, starting that thread on first use. The callback first
     * receives ""; if it throws, it is called again with a null result and the exception, which is
     * why callers treat a null result as failure.
     */
    private static void runOnWorker(PluginCore.Callback<Object, Object> callback) {
        // The thread is started once under lock, and the caller sleeps in a loop until the new
        // thread has set handler, so the post below has a handler to use.
        if (handler == null) {
            synchronized (lock) {
                if (handler == null) {
                    PluginCore.ThreadUtil.startThread(() -> {
                        Looper.prepare();
                        handler = new android.os.Handler(Looper.myLooper());
                        Looper.loop();
                    });
                }
                while (handler == null) {
                    PluginCore.ThreadUtil.sleep();
                }
            }
        }
        handler.post(() -> {
            try {
                callback.onResult("", null);
            } catch (Exception e) {
                try {
                    callback.onResult(null, e);
                } catch (Exception ignore) {
                }
            }
        });
    }

    /**
     * 打开播放通道，如果路径的文件无效，则直接返回状态到js
     * <p>
     * 会先释放原有的播放对象
     */
    private static boolean openSource(PlaySession session, PluginCore.ApiRequest request) {
        // The previous session is released before the new one becomes current, so its player is
        // gone before a new one is built.
        if (currentSession != null) {
            releasePlayer(currentSession, "老的");
        }
        currentSession = session;
        // 检查文件是否有效
        try {
            // A missing permission is signalled by throwing, so it shares the catch with failures
            // from resolving the path.
            if (session.requireFile && !PluginCore.PluginApi.audioGranted) {
                throw new Exception("check file");
            }
            // 检查文件是否存在
            boolean fileExists = false;
            if (session.fileSource != null) {
                try {
                    fileExists = session.fileSource.isInLibrary(request.api.context);
                } catch (Exception ignore) {
                }
            } else if (session.path.length() > 0) {
                File inputFile = PluginCore.PluginApi.resolvePath(request, session.path);
                // resolvedUrl is set only for plain paths; media references leave it null and are
                // played through their URI.
                session.resolvedUrl = inputFile.getAbsolutePath();
                if (inputFile.exists()) {
                    fileExists = true;
                }
            }
            // Each early return still answers the request with success and reports the problem as
            // a status; false tells startPlayer not to build a player.
            if (!fileExists) {
                request.success(new JSONObject());
                sendStatus(session, "fileNotExists", 2, null);
                return false;
            }
        } catch (Exception e) {
            // Without requireFile the exception came from resolving the path, and it is reported
            // as fileNoPermission with errLevel 1.
            if (!session.requireFile) {
                request.success(new JSONObject());
                sendStatus(session, "fileNoPermission", 1, null);
                return false;
            }
            // On a grant startPlayer runs again with the same session, which goes on only if no
            // newer play has started; "userCall" only reports fileReqPermission, and a null result
            // reports fileNoPermission.
            PluginCore.PluginApi.requestMediaPermissions(request, true, false, false, (userCall, errOrNull) -> {
                if ("userCall".equals(userCall)) {
                    sendStatus(session, "fileReqPermission", 0, null);
                } else if (userCall != null) {
                    // 申请到权限，开始播放
                    startPlayer(session, request);
                } else {
                    request.success(new JSONObject());
                    sendStatus(session, "fileNoPermission", 1, null);
                }
                return true;
            });
            return false;
        }
        // 检查 并占用音频焦点
        if (!requestAudioFocus(request.api.context)) {
            request.success(new JSONObject());
            JSONObject data = new JSONObject();
            data.put("message", "播放通道被占用");
            sendStatus(session, "playSuspend", 1, data);
            return false;
        }
        return true;
    }

    // 发送播放状态消息到js
    static void sendStatus(PlaySession session, String type, int errLevel, JSONObject data) {
        // Every message has action onPlayStatus, the session's skey and type; errLevel is added
        // only when non-zero. The given data object is filled in place. With no JavaScript
        // callback registered the message is dropped, and errors while sending are ignored.
        if (data == null) data = new JSONObject();
        data.put("action", "onPlayStatus");
        data.put("skey", session.skey);
        data.put("type", type);
        if (errLevel != 0) {
            data.put("errLevel", errLevel);
        }
        if (MelvoTroNativePlugin.jsCallOrNull != null) {
            try {
                MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(data);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns true at once while focus is cached as held. The listener set here keeps reacting
     * later: a gain marks focus held and schedules ResumeCallback; a permanent loss clears the
     * flag and pauses with autoResumeState -1; transient and duck losses pause with
     * autoResumeState 1 and leave the flag set.
     */
    private static boolean requestAudioFocus(Context context) {
        if (audioFocusGranted) return true;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus((focusChange) -> {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                PlayerBridge.logger.info("AudioFocusChange", "重新获得焦点");
                audioFocusGranted = true;
                PlayerBridge.resumeAfterInterrupt();
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                PlayerBridge.logger.info("AudioFocusChange", "永久失去焦点");
                audioFocusGranted = false;
                PlayerBridge.runOnWorker(new FocusPauseCallback(false));
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                PlayerBridge.logger.info("AudioFocusChange", "暂时失去焦点");
                PlayerBridge.runOnWorker(new FocusPauseCallback(true));
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                PlayerBridge.logger.info("AudioFocusChange", "短暂失去焦点");
                PlayerBridge.runOnWorker(new FocusPauseCallback(true));
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        audioFocusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return audioFocusGranted;
    }

    /**
     * 暂停播放
     */
    public static void pause(PluginCore.ApiRequest request) {
        // Reset before posting, so a later return of focus will not restart playback.
        autoResumeState = 0;
        runOnWorker(new PluginCore.Callback<Object, Object>() {
            @Override
            public Object onResult(Object callbackResult, Exception callbackErr) {
                if (callbackResult == null) {
                    request.fail("", "发生异常：" + callbackErr.getMessage());
                } else {
                    // With no open player nothing is paused, yet the request still succeeds; only
                    // an exception in the callback (null result) makes it fail.
                    boolean fail = currentSession == null;
                    if (!fail && currentSession.isExoPlayer && currentSession.exoPlayer == null) {
                        fail = true;
                    }
                    if (!fail && !currentSession.isExoPlayer && currentSession.mediaPlayer == null) {
                        fail = true;
                    }
                    if (!fail) {
                        currentSession.paused = true;
                        if (currentSession.isExoPlayer) {
                            currentSession.exoPlayer.pause();
                        } else {
                            currentSession.mediaPlayer.pause();
                        }
                        reportProgress(currentSession); // 发送一次进度
                    }
                    request.success(new JSONObject());
                }
                return null;
            }
        });
    }

    /**
     * Releases the ExoPlayer, the MediaPlayer and the decoder's file, extractor and codec, each in
     * its own try so one failure does not skip the rest; the first failure is logged with prefix.
     * The fields are nulled afterwards in every case, which ends the progress timers and the
     * decode loop.
     */
    static void releasePlayer(PlaySession session, String prefix) {
        try {
            Exception firstError = null;
            // 停止并释放播放器
            try {
                if (session.exoPlayer != null) {
                    session.exoPlayer.release();
                }
            } catch (Exception ex) {
                firstError = ex;
            }
            try {
                if (session.mediaPlayer != null) {
                    session.mediaPlayer.release();
                }
            } catch (Exception ex) {
                if (firstError == null) firstError = ex;
            }
            // 释放缓冲文件
            try {
                if (session.decoder != null) {
                    try {
                        session.decoder.tempAccess.close();
                    } catch (Exception ignore) {
                    }
                    session.decoder.session = null;
                    session.decoder.cache = null;
                    if (session.decoder.extractor != null) {
                        try {
                            session.decoder.extractor.release();
                        } catch (Exception ignore) {
                        }
                    }
                    if (session.decoder.codec != null) {
                        try {
                            session.decoder.codec.release();
                        } catch (Exception ignore) {
                        }
                    }
                }
            } catch (Exception ex) {
                if (firstError == null) firstError = ex;
            }
            // 还是要抛出异常
            if (firstError != null) {
                throw firstError;
            }
        } catch (Exception e) {
            PlayerBridge.logger.error("playRelease", prefix + "播放器释放异常：" + e.toString());
        }
        session.exoPlayer = null;
        session.mediaPlayer = null;
        session.decoder = null;
    }

    /**
     * 恢复播放
     */
    public static void resume(PluginCore.ApiRequest request) {
        // Fails with a message when no player is open or audio focus cannot be taken. Otherwise it
        // unpauses, starts the player and sends a progress report before answering.
        autoResumeState = 0;
        runOnWorker(new PluginCore.Callback<Object, Object>() {
            @Override
            public Object onResult(Object callbackResult, Exception callbackErr) {
                if (callbackResult == null) {
                    request.fail("", "发生异常：" + callbackErr.getMessage());
                } else {
                    boolean fail = currentSession == null;
                    if (!fail && currentSession.isExoPlayer && currentSession.exoPlayer == null) {
                        fail = true;
                    }
                    if (!fail && !currentSession.isExoPlayer && currentSession.mediaPlayer == null) {
                        fail = true;
                    }
                    // 检查 并占用音频焦点
                    if (fail) {
                        request.fail("", "未打开播放器");
                    } else if (!requestAudioFocus(request.api.context)) {
                        request.fail("", "播放通道不可用");
                        fail = true;
                    }
                    if (!fail) {
                        // 恢复播放
                        currentSession.paused = false;
                        if (currentSession.isExoPlayer) {
                            currentSession.exoPlayer.play();
                        } else {
                            currentSession.mediaPlayer.start();
                        }
                        reportProgress(currentSession);
                        request.success(new JSONObject());
                    }
                }
                return null;
            }
        });
    }

    /**
     * 快进快退
     * <p>
     * time:跳转到的毫秒位置
     */
    public static void seek(PluginCore.ApiRequest request) {
        // Jumps to args.time in ms and leaves the player playing even if it was paused; fastjson's
        // getIntValue yields 0 when time is missing, so the seek then goes to the start.
        autoResumeState = 0;
        runOnWorker(new PluginCore.Callback<Object, Object>() {
            @Override
            public Object onResult(Object callbackResult, Exception callbackErr) {
                if (callbackResult == null) {
                    request.fail("", callbackErr.getMessage());
                } else {
                    boolean fail = currentSession == null;
                    if (!fail && currentSession.isExoPlayer && currentSession.exoPlayer == null) {
                        fail = true;
                    }
                    if (!fail && !currentSession.isExoPlayer && currentSession.mediaPlayer == null) {
                        fail = true;
                    }
                    if (fail) {
                        request.fail("", "未打开播放器");
                    } else if (!requestAudioFocus(request.api.context)) {
                        request.fail("", "播放通道不可用");
                        fail = true;
                    }
                    if (!fail) {
                        int time = request.args.getIntValue("time");
                        // 恢复播放
                        currentSession.paused = false;
                        if (currentSession.isExoPlayer) {
                            currentSession.exoPlayer.seekTo(time);
                            currentSession.exoPlayer.play();
                        } else {
                            currentSession.mediaPlayer.seekTo(time);
                            currentSession.mediaPlayer.start();
                        }
                        request.success(new JSONObject());
                    }
                }
                return null;
            }
        });
    }

    /**
     * Called from the focus listener on a gain; ResumeCallback decides on the worker thread
     * whether to resume.
     */
    static void resumeAfterInterrupt() {
        runOnWorker(new ResumeCallback());
    }

    /**
     * 播放
     */
    private static void startPlayer(PlaySession session, PluginCore.ApiRequest request) {
        // Runs on the worker thread. A newer play call makes this one fail with a message before
        // anything opens; otherwise openSource checks file, permission and focus, and when it
        // returns false it has already reported the outcome as a status.
        runOnWorker(new PluginCore.Callback<Object, Object>() {
            @Override
            public Object onResult(Object callbackResult, Exception callbackErr) {
                // 已经有播放调用了
                if (session.sessionId != sessionId) {
                    request.fail("", "打开播放器被新的调用阻止");
                    return null;
                }
                if (callbackResult != null) {
                    if (session.isExoPlayer) {
                        if (openSource(session, request)) {
                            try {
                                // The custom renderers factory inserts PlayerAudioProcessor so
                                // decoded PCM is copied for JavaScript. ExoPlayer prepares
                                // asynchronously, so started waits for the READY state in
                                // ExoPlayerListener.
                                session.exoPlayer = new ExoPlayer.Builder(request.api.context, new PlayerRenderersFactory(request.api.context, session)).build();
                                session.exoPlayer.addListener(new ExoPlayerListener(session));
                                MediaItem mediaItem = MediaItem.fromUri(session.fileSource != null ? session.fileSource.toUri() : Uri.parse(Uri.encode(session.resolvedUrl)));
                                session.exoPlayer.setMediaItem(mediaItem);
                                session.exoPlayer.prepare();
                                session.exoPlayer.play();
                                // The first progress tick runs 80 ms after play starts; the timer
                                // then reschedules itself.
                                PlayerBridge.handler.postDelayed(new ExoProgressTimer(session), 80);
                            } catch (Exception e) {
                                // Any failure while building releases what was created and fails
                                // the request; no status message is sent.
                                releasePlayer(session, "打开异常时");
                                PlayerBridge.logger.error("playStart", "出现异常:" + e.toString());
                                request.fail("", "出现异常:" + e.getMessage());
                                return null;
                            }
                            // 播放已开始
                            JSONObject data = new JSONObject();
                            data.put("__impl", "ExoPlayer");
                            request.success(data);
                        }
                    } else {
                        if (openSource(session, request)) {
                            try {
                                session.mediaPlayer = new MediaPlayer();
                                session.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                if (session.fileSource != null) {
                                    session.mediaPlayer.setDataSource(request.api.context, session.fileSource.toUri());
                                } else {
                                    session.mediaPlayer.setDataSource(session.resolvedUrl);
                                }
                                session.mediaPlayer.setOnCompletionListener(new MediaCompletionListener(session));
                                session.mediaPlayer.setOnErrorListener(new MediaErrorListener(session));
                                // MediaPlayer.prepare blocks until the player is ready, so
                                // playback is running after start and started can be set right
                                // away.
                                session.mediaPlayer.prepare();
                                session.mediaPlayer.start();
                                PlayerBridge.handler.postDelayed(new MediaProgressTimer(session), 80);
                            } catch (Exception e) {
                                releasePlayer(session, "打开异常时");
                                PlayerBridge.logger.error("playStart", "出现异常:" + e.toString());
                                request.fail("", "出现异常:" + e.getMessage());
                                return null;
                            }
                            // 播放已开始
                            session.started = true;
                            // The request is answered before the decode thread starts, so decoding
                            // never delays the reply; PCM slices flow only after the decoder has
                            // stored the sample rate.
                            JSONObject data = new JSONObject();
                            data.put("__impl", "MediaPlayer");
                            request.success(data);
                            reportProgress(session); // 发送一次进度，让界面更新ui停止转圈圈
                            // 开启解码线程进行解码存到文件
                            PluginCore.ThreadUtil.startThread(new PcmDecodeTask(session, request));
                        }
                    }
                } else {
                    // A null result means the callback threw on its first run; the request fails
                    // with that exception's message.
                    PlayerBridge.logger.error("playStart", "打开播器放出现异常:" + callbackErr.toString());
                    request.fail("", "打开播放器出现异常:" + callbackErr.getMessage());
                }
                return null;
            }
        });
    }

}
