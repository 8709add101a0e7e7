/*
 * Scans for audio or video files in one of three modes and streams what it finds to the JavaScript
 * side as events. startScan validates the arguments into a fresh ScanState and requests media
 * permissions. It then runs one of three walks on a background thread: scanDirectory recursing
 * from external storage, a one-level listing of a resolved folder, or a MediaStore cursor over the
 * audio or video collection. Each candidate goes through shouldScan and extractItem/readMetadata,
 * accepted items are buffered in state.results, and reportProgress drains that buffer into
 * throttled update events. The static scanId is shared by every scan and acts as the cancellation
 * token: each loop compares it with the ScanState copy and stops once a newer scan or cancelScan
 * has bumped it.
 */
package com.melvotro.nativeplugin;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melvotro.nativeplugin.MediaUtils.MediaRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 音频/视频文件扫描引擎。
 *
 * <p>主要功能：
 * <ul>
 *   <li>三种扫描模式：mediaStore（从系统媒体库查询）、listFile（递归遍历文件夹）、dirFile（仅扫描指定文件夹一级）</li>
 *   <li>使用 MediaMetadataRetriever 获取元数据</li>
 *   <li>进度上报机制：最多每 100ms 通过 event 回调报告扫描状态</li>
 *   <li>扫描 ID 机制：通过递增 scanId 实现快速取消，无需显式中断线程</li>
 * </ul>
 */
public final class MediaScanner {

    /**
     * Every scan path logs through this field: the plugin's pluginLog.
     */
    public static PluginCore.Logger logger = MelvoTroNativePlugin.pluginLog;

    // 静态变量跟踪扫描 ID，用于取消扫描
    static volatile long scanId = 0;

    /**
     * Mutable state for one scan, created in startScan and filled in by the background walk; its
     * scanId is a snapshot compared against the static counter so that a stale scan notices it has
     * been superseded.
     */
    static final class ScanState {
        public long scanId = 0;
        public String scanMode = "";
        public String dirPath = "";
        public String mediaType = "";
        public boolean isVideo = false;
        public int minDuration = 0;
        public int minSize = 0;
        /**
         * fileCount counts every non-directory entry seen, or every cursor row in mediaStore mode,
         * before extension filtering, so it serves as the dirFile progress denominator.
         */
        public int fileCount = 0;
        /**
         * Counts files whose metadata read threw; it is sent as FileErrCount in the ended event.
         */
        public int errorCount = 0;
        public int musicCount = 0;
        /**
         * folderCount counts successfully listed directories below the root in listFile mode;
         * subfolderCount counts only the root's direct subfolders and is the divisor in listFile
         * progress.
         */
        public int folderCount = 0;
        public int subfolderCount = 0;
        /**
         * folderIndex is the 1-based index of the top-level subfolder being walked, folderProgress
         * the fraction of its own subfolders done, and scanProgress the share earned from files;
         * reportProgress combines all three.
         */
        public int folderIndex = 0;
        public double folderProgress = 0;
        public double scanProgress = 0;
        public String currentFolder = "";
        /**
         * visitedCount drives dirFile progress; totalCount and processedCount drive mediaStore
         * progress.
         */
        public int visitedCount = 0;
        public int totalCount = 0;
        public int processedCount = 0;
        /**
         * Accepted items not yet sent; reportProgress swaps in a new list each time it emits them,
         * so each item goes out once.
         */
        public ArrayList<JSONObject> results = new ArrayList<>();
        public boolean finished = false;
        public long startTime = 0;
        /**
         * Time of the last emitted update; setting it to zero forces the next reportProgress call
         * to emit.
         */
        public long lastReportTime = 0;
    }

    /**
     * 处理 startScan 请求：启动文件扫描。
     *
     * <p>扫描过程：
     * <ol>
     *   <li>验证参数合法性</li>
     *   <li>请求媒体读取权限</li>
     *   <li>启动后台线程执行扫描</li>
     *   <li>最多每 100ms 上报扫描进度</li>
     *   <li>通过事件上报扫描到的文件信息</li>
     * </ol>
     */
    public static void startScan(PluginCore.ApiRequest request) {
        final ScanState state = new ScanState();

        // 递增扫描 ID，新扫描会取消旧扫描
        scanId++;
        // The increment happens before argument validation, so even a request that fails
        // validation below stops any running scan; this snapshot is what later checks compare
        // against.
        state.scanId = scanId;
        state.startTime = System.currentTimeMillis();

        String scanMode = request.args.getString("scanMode");
        // Any other mode value, including a missing one, fails the request before permissions are
        // asked.
        if (!"listFile".equals(scanMode) && !"dirFile".equals(scanMode) && !"mediaStore".equals(scanMode)) {
            request.fail("", "扫描模式值[" + scanMode + "]无效");
            return;
        }
        state.scanMode = scanMode;

        String dirPath = request.args.getString("dirPath");
        // Only dirFile requires a folder; the other modes keep whatever dirPath was passed,
        // possibly null, for the log and the ended event.
        if ("dirFile".equals(scanMode)) {
            if (dirPath == null || dirPath.length() == 0) {
                request.fail("", "扫描文件夹路径为空");
                return;
            }
        }
        state.dirPath = dirPath;

        String mediaType = request.args.getString("mediaType");
        // Anything other than exactly "video", including null, is treated as audio.
        boolean isVideo = "video".equals(mediaType);
        state.isVideo = isVideo;
        state.mediaType = isVideo ? "video" : "audio";

        // fastjson's getIntValue yields 0 for an absent key, so by default no size floor applies
        // and the duration rule falls back to the one-second minimum in readMetadata.
        int minSize = request.args.getIntValue("minSize");
        int minDuration = request.args.getIntValue("minDuration");
        state.minSize = minSize;
        state.minDuration = minDuration;

        request.runTask(new PluginCore.Task() {
            @Override
            public void execute() {
                // Only the permission matching the chosen media type is requested.
                boolean requestAudio = !state.isVideo;
                boolean requestVideo = state.isVideo;
                PluginCore.PluginApi.requestMediaPermissions(request, requestAudio, requestVideo, false, new PluginCore.Callback() {
                    @Override
                    public Object onResult(Object result, Exception error) {
                        // A "userCall" result notifies the JS side with a requsetPermission event
                        // and returns without starting the scan thread.
                        if ("userCall".equals(result)) {
                            sendEvent("requsetPermission", new JSONObject());
                            return true;
                        }
                        // Any other non-null result starts the walk on its own thread and answers
                        // the request at once, so files and completion arrive only through events.
                        if (result != null) {
                            PluginCore.ThreadUtil.startThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // listFile always starts at the external storage root and
                                        // ignores dirPath.
                                        if ("listFile".equals(state.scanMode)) {
                                            File root = Environment.getExternalStorageDirectory();
                                            scanDirectory(state, root, 0);
                                        } else if ("dirFile".equals(state.scanMode)) {
                                            // Bail out early if a newer scan or cancelScan has
                                            // already bumped the counter.
                                            if (state.scanId != scanId) {
                                                return;
                                            }
                                            String dirPath = state.dirPath;
                                            File[] children = new File[0];
                                            try {
                                                // A resolve or listing failure is logged and leaves
                                                // children empty, so the scan falls through to an
                                                // ended event with zero counts.
                                                File file = PluginCore.PluginApi.resolvePath(request, dirPath);
                                                dirPath = file.getAbsolutePath();
                                                state.currentFolder = dirPath;
                                                reportProgress(state);
                                                File[] files = file.listFiles();
                                                children = files == null ? new File[0] : files;
                                            } catch (Exception e) {
                                                logger.error("文件夹内扫描歌曲", "列出文件夹[" + dirPath + "]出错：" + e.getMessage());
                                            }
                                            // Subdirectories are skipped, and all plain files are
                                            // counted first so fileCount is the full denominator
                                            // before visitedCount starts rising; entries whose
                                            // isDirectory check throws are dropped silently.
                                            ArrayList<File> plainFiles = new ArrayList<>();
                                            for (File f : children) {
                                                try {
                                                    if (!f.isDirectory()) {
                                                        plainFiles.add(f);
                                                        state.fileCount++;
                                                    }
                                                } catch (Exception e) {
                                                }
                                            }
                                            for (File f : plainFiles) {
                                                if (state.scanId != scanId) {
                                                    return;
                                                }
                                                // Counted before filtering, so files with other
                                                // extensions still advance progress.
                                                state.visitedCount++;
                                                try {
                                                    if (!shouldScan(state, f)) {
                                                        continue;
                                                    }
                                                    String fPath = f.getAbsolutePath();
                                                    String fName = f.getName();
                                                    long fLength = f.length();
                                                    // No MediaRef is passed, so readMetadata opens the
                                                    // file by path and the result's path is the absolute
                                                    // file path.
                                                    JSONObject musicItem = extractItem(state, fPath, null, null, fName, fLength);
                                                    if (musicItem != null) {
                                                        state.musicCount++;
                                                        state.results.add(musicItem);
                                                        reportProgress(state);
                                                    }
                                                } catch (Exception e) {
                                                    // A failing file is logged and counted, and the loop
                                                    // moves on to the next one.
                                                    state.errorCount++;
                                                    logger.error("文件夹内扫描歌曲", "获取文件[" + f.getAbsolutePath() + "]信息出错：" + e.getMessage());
                                                }
                                            }
                                        } else {
                                            Context context = request.api.context;
                                            // A scan cancelled before this point opens no cursor.
                                            if (state.scanId == scanId) {
                                                reportProgress(state);
                                                Uri collection = state.isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                                // Only id, size, file path and display name come
                                                // from the cursor; duration and tags are read later
                                                // through the item's content URI.
                                                Cursor cursor = context.getContentResolver().query(collection, new String[]{"_id", "_size", "_data", "_display_name"}, null, null, null);
                                                if (cursor != null) {
                                                    try {
                                                        if (cursor.moveToFirst()) {
                                                            // The row count is taken only after moveToFirst
                                                            // succeeds; an empty collection leaves totalCount 0,
                                                            // so progress stays 0 until the final report.
                                                            state.totalCount = cursor.getCount();
                                                            int idxId = cursor.getColumnIndexOrThrow("_id");
                                                            int idxSize = cursor.getColumnIndexOrThrow("_size");
                                                            int idxData = cursor.getColumnIndexOrThrow("_data");
                                                            int idxName = cursor.getColumnIndexOrThrow("_display_name");
                                                            do {
                                                                // break rather than return, so the finally block
                                                                // still closes the cursor.
                                                                if (state.scanId != scanId) {
                                                                    break;
                                                                }
                                                                // processedCount rises before the metadata read, so
                                                                // a row that fails or is rejected still advances
                                                                // mediaStore progress.
                                                                state.fileCount++;
                                                                state.processedCount++;
                                                                long mediaId = cursor.getLong(idxId);
                                                                String data = MediaUtils.orEmpty(cursor.getString(idxData));
                                                                long fileSize = cursor.getLong(idxSize);
                                                                // The name is the last segment of the _data path
                                                                // when present, otherwise _display_name; e.g. _data
                                                                // "/sdcard/Music/a.mp3" gives "a.mp3".
                                                                String fileName = "";
                                                                if (data.length() > 0) {
                                                                    fileName = MediaUtils.orEmpty(new File(data).getName()).trim();
                                                                }
                                                                if (data.length() == 0) {
                                                                    fileName = MediaUtils.orEmpty(cursor.getString(idxName)).trim();
                                                                }
                                                                // The ref makes readMetadata open the item through
                                                                // its content URI and makes the result's path an ms:
                                                                // key instead of a file path.
                                                                MediaRef ref = state.isVideo ? MediaRef.videoRef(mediaId, data) : MediaRef.audioRef(mediaId, data);
                                                                try {
                                                                    JSONObject musicItem = extractItem(state, "", ref, context, fileName, fileSize);
                                                                    if (musicItem != null) {
                                                                        state.musicCount++;
                                                                        state.results.add(musicItem);
                                                                        reportProgress(state);
                                                                    }
                                                                } catch (Exception e) {
                                                                    state.errorCount++;
                                                                    logger.error("媒体扫描歌曲", "获取文件[" + ref.toKey() + "]信息出错：" + e.getMessage());
                                                                }
                                                            } while (cursor.moveToNext());
                                                        }
                                                    } finally {
                                                        if (cursor != null) {
                                                            cursor.close();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any exception escaping a walk is logged here, and the
                                        // finishing block below still runs.
                                        logger.error("扫描歌曲", "出现异常：" + e.getMessage());
                                    }
                                    try {
                                        // Only a scan that is still current finishes: a cancelled
                                        // or superseded scan sends neither the final update nor
                                        // ended.
                                        if (state.scanId == scanId) {
                                            state.finished = true;
                                            // Resetting lastReportTime bypasses the 100 ms
                                            // throttle, so the final update with progress 100 and
                                            // any buffered files is sent.
                                            state.lastReportTime = 0;
                                            reportProgress(state);
                                            // The ended payload carries only parameters and
                                            // counters; the files themselves were already
                                            // delivered through update events.
                                            JSONObject endResult = new JSONObject();
                                            logger.info("扫描歌曲", "扫描完成 info:" + JSON.toJSONString(state));
                                            endResult.put("scanMode", state.scanMode);
                                            endResult.put("dirPath", state.dirPath);
                                            endResult.put("mediaType", state.mediaType);
                                            endResult.put("folderCount", state.folderCount);
                                            endResult.put("fileCount", state.fileCount);
                                            endResult.put("FileErrCount", state.errorCount);
                                            endResult.put("musicCount", state.musicCount);
                                            sendEvent("ended", endResult);
                                        }
                                    } catch (Exception e) {
                                        logger.error("扫描歌曲", "结束时异常：" + e.getMessage());
                                    }
                                }
                            });
                            logger.info("扫描歌曲", "扫描参数 scanMode:" + state.scanMode + " dirPath:" + state.dirPath + " mediaType:" + state.mediaType + " minSize:" + state.minSize + " minDuration:" + state.minDuration);
                            // Success is sent right after the thread starts, not after the scan
                            // ends.
                            request.success(new JSONObject());
                            return true;
                        }
                        // A null result is treated as a permission failure and reported with the
                        // error's message.
                        request.fail("", error.getMessage());
                        return true;
                    }
                });
            }
        });
    }

    /**
     * 递归扫描文件夹：遍历目录树，收集所有符合条件的媒体文件。
     *
     * <p>扫描深度说明：
     * <ul>
     *   <li>depth=0：扫描指定目录的直接子项，统计子文件夹数量，扫描子文件</li>
     *   <li>depth=1：扫描子文件夹的内容，更新 folderProgress</li>
     *   <li>depth>=2：递归扫描更深的文件夹，但不重复计数子文件夹</li>
     * </ul>
     */
    static void scanDirectory(ScanState state, File dir, long depth) {
        File[] children;
        // Checked on entry, so a cancelled scan stops before listing each further folder.
        if (state.scanId != scanId) {
            return;
        }
        state.currentFolder = dir.getAbsolutePath();
        reportProgress(state);
        try {
            File[] listed = dir.listFiles();
            children = listed == null ? new File[0] : listed;
            // The root at depth 0 is not counted in folderCount, and neither is a directory whose
            // listFiles returned null.
            if (listed != null && depth != 0) {
                state.folderCount++;
            }
        } catch (Exception e) {
            children = new File[0];
            logger.error("文件扫描歌曲", "列出文件夹[" + dir.getAbsolutePath() + "]出错：" + e.getMessage());
        }
        ArrayList<File> folders = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        for (File f : children) {
            try {
                if (f.isDirectory()) {
                    folders.add(f);
                    // Only the root's direct subfolders are counted, which gives the divisor used
                    // by reportProgress.
                    if (depth == 0) {
                        state.subfolderCount++;
                    }
                } else {
                    files.add(f);
                    state.fileCount++;
                }
            } catch (Exception e) {
            }
        }
        int fileCount = files.size();
        // Each directory's files may claim half of the progress still unclaimed: the root's files
        // span 0.5, the next directory's up to 0.25 more, and so on, so scanProgress approaches 1.
        double scanSpan = (1.0d - state.scanProgress) / 2.0d;
        for (File f : files) {
            try {
                if (state.scanId != scanId) {
                    return;
                }
                // continue skips the scanProgress step at the end of the loop body, so only files
                // that yield an item or throw advance it.
                if (!shouldScan(state, f)) {
                    continue;
                }
                String fPath = f.getAbsolutePath();
                String fName = f.getName();
                long fLength = f.length();
                JSONObject musicItem = extractItem(state, fPath, null, null, fName, fLength);
                if (musicItem == null) {
                    continue;
                }
                state.musicCount++;
                state.results.add(musicItem);
                reportProgress(state);
            } catch (Exception e) {
                state.errorCount++;
                logger.error("文件扫描歌曲", "获取文件[" + f.getAbsolutePath() + "]信息出错：" + e.getMessage());
            }
            // Each such file adds scanSpan / fileCount; e.g. 4 root files each add 0.5 / 4 =
            // 0.125.
            state.scanProgress += scanSpan / fileCount;
        }
        int folderCount = folders.size();
        int i = 0;
        for (File folder : folders) {
            if (state.scanId != scanId) {
                return;
            }
            // Entering each top-level subfolder advances folderIndex and restarts its fraction.
            if (depth == 0) {
                state.folderIndex++;
                state.folderProgress = 0;
            }
            scanDirectory(state, folder, depth + 1);
            i++;
            // The fraction updates only at depth 1: after the 3rd of 4 subfolders inside a
            // top-level folder, folderProgress becomes 0.75.
            if (depth == 1) {
                state.folderProgress = (double) i / folderCount;
            }
        }
    }

    /**
     * 从文件或 URI 中提取元数据：使用 MediaMetadataRetriever。
     *
     * <p>支持两种模式：
     * <ul>
     *   <li>文件路径（file）：直接从文件读取</li>
     *   <li>Media URI（媒体库）：通过 ContentResolver 读取</li>
     * </ul>
     *
     * <p>返回的 JSONObject 包含字段：
     * <ul>
     *   <li>path：文件路径或媒体库 key</li>
     *   <li>duration：时长（毫秒）</li>
     *   <li>size：文件大小（字节）</li>
     *   <li>name：名称</li>
     *   <li>author：艺术家</li>
     *   <li>videoW/H/R：视频宽高及旋转角度（仅视频）</li>
     * </ul>
     */
    static JSONObject extractItem(ScanState state, String file, MediaRef ref, Context context, String forName, long length) throws IOException {
        // The same value is passed as both file and path, so the result's path is the given file
        // path unless a MediaRef is supplied.
        return readMetadata(state.isVideo, state.minSize, state.minDuration, file, file, ref, context, forName, length);
    }

    /**
     * 从文件或 URI 中提取元数据的具体实现。
     *
     * <p>文件小于 minSize 或时长不满足条件时返回 null。
     */
    public static JSONObject readMetadata(boolean isVideo, int minSize, int minDuration, String file, String path, MediaRef mediaRef, Context context, String forName, long length) throws IOException {
        // The size floor is checked before a retriever is opened; a negative minSize admits every
        // length.
        if (length < minSize) {
            return null;
        }
        // The retriever is released in the finally block on every path, including rejection and
        // exceptions.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // 媒体库条目通过 content URI 读取，否则按文件路径读取
            if (mediaRef != null) {
                mmr.setDataSource(context, mediaRef.toUri());
            } else {
                mmr.setDataSource(file);
            }
            String durationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0; a non-numeric value throws NumberFormatException to
            // the caller, which counts it as an error.
            long duration = durationText == null ? 0L : Long.parseLong(durationText);
            // Items under one second are rejected unless minDuration is negative, and the
            // minDuration floor always applies: minDuration 0 rejects an 800 ms clip, -1 accepts
            // it, and 5000 rejects a 3000 ms one.
            if ((duration >= 1000 || minDuration < 0) && duration >= minDuration) {
                String name = null;
                // Tags are read only for audio, so videos are always named after the file.
                if (!isVideo) {
                    try {
                        name = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    } catch (Exception e) {
                    }
                }
                if (name == null || name.trim().length() == 0) {
                    // Falls back to the file name minus its last extension: "track.01.mp3" becomes
                    // "track.01".
                    name = forName.replaceAll("\\.\\w+$", "");
                }
                String author = null;
                // Author falls back through artist, album artist, author and writer, taking the
                // first non-blank one; an exception leaves author null, which becomes an empty
                // string below.
                if (!isVideo) {
                    try {
                        String tmp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                        if (tmp == null || tmp.trim().length() == 0) {
                            tmp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                        }
                        if (tmp == null || tmp.trim().length() == 0) {
                            tmp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_AUTHOR);
                        }
                        if (tmp == null || tmp.trim().length() == 0) {
                            tmp = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_WRITER);
                        }
                        author = tmp;
                    } catch (Exception e) {
                    }
                }
                String authorName = MediaUtils.orEmpty(author).trim();
                int videoW = 0;
                int videoH = 0;
                int videoR = 0;
                if (isVideo) {
                    try {
                        String widthText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                        if (widthText != null) {
                            videoW = Integer.parseInt(widthText);
                        }
                        String heightText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                        videoH = heightText != null ? Integer.parseInt(heightText) : 0;
                        // Rotation is read only when both dimensions are known; a parse failure
                        // keeps whatever values were set before it.
                        if (videoW > 0 && videoH > 0) {
                            String rotationText = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                            if (rotationText != null) {
                                videoR = Integer.parseInt(rotationText);
                            }
                            // Dimensions are swapped for quarter-turn rotations so they describe
                            // the displayed frame: 1920x1080 with rotation 90 becomes videoW 1080,
                            // videoH 1920.
                            if (videoR == 90 || videoR == 270) {
                                int t = videoW;
                                videoW = videoH;
                                videoH = t;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                JSONObject musicItem = new JSONObject();
                // MediaStore items are keyed by MediaRef.toKey, e.g. "ms:audio:123:/sdcard/a.mp3";
                // file items by their path.
                musicItem.put("path", mediaRef != null ? mediaRef.toKey() : path);
                musicItem.put("duration", duration);
                musicItem.put("size", length);
                musicItem.put("name", name);
                musicItem.put("author", authorName);
                if (isVideo) {
                    musicItem.put("videoW", videoW);
                    musicItem.put("videoH", videoH);
                    musicItem.put("videoR", videoR);
                }
                return musicItem;
            }
            return null;
        } finally {
            mmr.release();
        }
    }

    /**
     * 判断文件是否应该被扫描（基于扩展名和扫描模式）。
     */
    private static boolean shouldScan(ScanState state, File f) {
        // Extensions are matched on the lower-cased name, so "A.MP3" counts as audio; the final
        // check also turns every file into a skip once the scan is cancelled.
        String n = f.getName().toLowerCase();
        if (!state.isVideo && !isAudioFile(n)) {
            return false;
        }
        if (state.isVideo && !isVideoFile(n)) {
            return false;
        }
        return state.scanId == scanId;
    }

    /**
     * The suffix test is case-sensitive, which is why shouldScan lower-cases the name before
     * calling it.
     */
    public static boolean isAudioFile(String fileName) {
        return fileName.endsWith(".mp3") || fileName.endsWith(".ogg") || fileName.endsWith(".aac") ||
                fileName.endsWith(".m4a") || fileName.endsWith(".flac") || fileName.endsWith(".wav") ||
                fileName.endsWith(".amr") || fileName.endsWith(".wma") || fileName.endsWith(".aiff") ||
                fileName.endsWith(".aif") || fileName.endsWith(".ape");
    }

    /**
     * Same case-sensitive suffix rule as isAudioFile, applied to video extensions.
     */
    public static boolean isVideoFile(String fileName) {
        return fileName.endsWith(".mp4") || fileName.endsWith(".mkv") || fileName.endsWith(".webm") ||
                fileName.endsWith(".3gp") || fileName.endsWith(".avi") || fileName.endsWith(".mov");
    }

    public static void cancelScan(PluginCore.ApiRequest request) {
        // 递增 scanId，使正在进行的扫描在下次检查时停止
        scanId++;
        // Success is reported at once; the running scan stops at its next check and sends no ended
        // event.
        request.success(new JSONObject());
    }

    /**
     * 进度上报：最多每 100ms 上报一次，通过 event 回调推送 {progress, currentFolder, files}。
     */
    private static void reportProgress(ScanState state) {
        // Nothing is sent for a superseded scan. Items accepted within 100 ms of the last update
        // stay buffered until a later call or the forced final one.
        if (state.scanId == scanId && System.currentTimeMillis() - state.lastReportTime >= 100) {
            state.lastReportTime = System.currentTimeMillis();
            double progress;
            // listFile gives each top-level subfolder an equal share of 50 points and file
            // progress up to 50 more: with 4 subfolders (12.5 each), folderIndex 2, folderProgress
            // 0.5 and scanProgress 0.5, progress is 12.5 + 6.25 + 25 = 43.75, sent as 44.
            if ("listFile".equals(state.scanMode)) {
                progress = 0.0d;
                if (state.subfolderCount > 0) {
                    double d = 50.0d / state.subfolderCount;
                    progress = Math.max(0, state.folderIndex - 1) * d + state.folderProgress * d + state.scanProgress * 50.0d;
                }
            } else if ("dirFile".equals(state.scanMode)) {
                // dirFile divides visited by counted files, e.g. 3 of 12 gives 25.
                if (state.fileCount > 0) {
                    progress = state.visitedCount * 100.0d / state.fileCount;
                } else {
                    progress = 0.0d;
                }
            } else if (state.totalCount > 0) {
                progress = state.processedCount * 100.0d / state.totalCount;
            } else {
                progress = 0.0d;
            }
            JSONObject resp = new JSONObject();
            // 未完成时最多为 99，完成时为 100
            long progressInt = !state.finished ? Math.min(99L, Math.round(progress)) : 100L;
            resp.put("progress", progressInt);
            resp.put("currentFolder", state.currentFolder);
            // Buffered items are handed off and replaced by a new list, so each is sent once; the
            // files key is left out when nothing is new.
            ArrayList<JSONObject> newFiles = state.results;
            if (state.results.size() > 0) {
                state.results = new ArrayList<>();
                resp.put("files", newFiles);
            }
            sendEvent("update", resp);
        }
    }

    /**
     * 向 JavaScript 端发送 event：通过 jsCallOrNull 回调。
     */
    private static void sendEvent(String type, JSONObject data) {
        // The payload is modified in place; when no JS callback is registered the event is
        // dropped, and errors from invoking it are ignored.
        data.put("action", "onScanMusicUpdate");
        data.put("type", type);
        if (MelvoTroNativePlugin.jsCallOrNull != null) {
            try {
                MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(data);
            } catch (Exception e) {
            }
        }
    }
}
