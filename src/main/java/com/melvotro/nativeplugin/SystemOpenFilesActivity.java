/*
 * Receives system VIEW, SEND and SEND_MULTIPLE intents and turns each stream or data URI into a
 * JSON item with uri, absPath and size fields. The items go into static fields, an
 * onSystemOpenFiles event is sent to JS, and then the app's launcher activity is started and this
 * one finishes. JS then calls sendState to read and clear that static state. It calls importFile
 * for a single item, which checks the media type and permissions; processFile then either reads
 * the local path directly, uses a MediaStore id reference, or copies the content into a hash-named
 * file under saveFolder while reporting progress. The static fields link the activity instance to
 * the static API calls: handleIntent resets them before collecting, and sendState resets them
 * after reading.
 */
package com.melvotro.nativeplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 负责接收 Android 系统发来的"打开文件"意图 (VIEW / SEND / SEND_MULTIPLE)。处理流程：
 *   1. 解析 intent，把所有待处理文件 item 存入静态字段 {@code openedItems} 等；
 *   2. 通过 {@code jsCallOrNull} 触发 JS 侧回调 {@code onSystemOpenFiles}；
 *   3. 主动拉起 App 主界面并 finish（让用户感知到文件已交给 App）。
 *
 * <p>JS 侧调用 {@link #sendState} 一次性取走 {@link #openedItems}。
 *
 * <p>{@link #importFile} 提供把内容 URI 复制到 App 私有目录并返回可读取的文件路径。
 */
public class SystemOpenFilesActivity extends Activity {

    /** 待处理文件列表，元素包含 {uri, absPath, size} 字段，供 JS 侧消费。 */
    public static ArrayList<JSONObject> openedItems = null;

    /** 系统 intent 的 MIME 类型，例如 video/mp4 / audio/* / text/plain。 */
    public static String mimeType = "";

    /** 系统 intent 的 action，例如 android.intent.action.VIEW。 */
    public static String intentAction = "";

    /** 处理过程中的错误信息；空字符串表示无错误。 */
    public static String errorMessage = "";

    /**
     * 把静态字段全部清空，避免上一次残留数据影响本次处理。
     */
    private static void resetState() {
        // Called at the start of handleIntent and after sendState builds its reply, so a second
        // sendState without a new intent returns empty items and empty strings.
        openedItems = null;
        mimeType = "";
        intentAction = "";
        errorMessage = "";
    }

    /**
     * 把外部 URI 复制到 App 私有目录的 {@code saveFolder} 下，用 SHA-1 摘要命名文件以
     * 避免冲突；过程中按 100ms 间隔上报进度到 JS。
     */
    private static String copyUriToFile(PluginCore.ApiRequest request, String sid, String saveFolder, Uri uri,
                                        String name, long byteLength) throws Exception {
        File saveDir = PluginCore.PluginApi.resolvePath(request, saveFolder);
        saveDir.mkdirs();
        // Data goes to a fixed temp name first because the final name is the SHA-1 of the whole
        // content, which is only known once every byte has been read.
        File tempFile = new File(saveDir, "copyUriTemp");
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(tempFile);
            inputStream = request.api.context.getContentResolver().openInputStream(uri);
            // 计算hash
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            // Each 64 KiB chunk is both written and fed to the digest, so the source stream is
            // read only once.
            byte[] data = new byte[65536];
            int len;
            long time = System.currentTimeMillis();
            long doneByteLength = 0;
            while ((len = inputStream.read(data)) != -1) {
                outputStream.write(data, 0, len);
                sha1Digest.update(data, 0, len);
                doneByteLength += len;
                // Progress is throttled: an event goes out only when more than 100 ms have passed
                // since the last one, so short copies may send none.
                if (doneByteLength > 0 && (System.currentTimeMillis() - time) > 100) {
                    time = System.currentTimeMillis();
                    // Dividing by the larger of the bytes done and the declared size keeps
                    // progress at or below 100 when size is wrong. Examples: declared 1000 with
                    // 250 done gives 25.0; declared 0 gives 100.0 at once.
                    double progress = (doneByteLength * 100d) / Math.max(doneByteLength, byteLength);
                    JSONObject msgPayload = new JSONObject();
                    msgPayload.put("action", "onImportSOF_JD");
                    msgPayload.put("sid", sid);
                    msgPayload.put("progress", progress);
                    // A failed progress emit is ignored so the copy continues.
                    if (MelvoTroNativePlugin.jsCallOrNull != null) {
                        try {
                            MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(msgPayload);
                        } catch (Exception ex_forEmit) {
                        }
                    }
                }
            }
            // The key is the hex SHA-1 plus the last dot-separated part of name. For example
            // "clip.final.mp4" becomes "<hex>.mp4", while "README" and "a." get no extension.
            String fileKey = MediaUtils.toHex(sha1Digest.digest());
            String[] keys = name.split("\\.");
            if (keys.length > 1) {
                fileKey += "." + keys[keys.length - 1];
            }
            File copyFile = new File(saveDir, fileKey);
            boolean useTempCopy = true;
            // An existing file with the same key and the same length is reused and the temp file
            // is dropped. If the length differs, the old file is deleted and replaced by the temp
            // file.
            if (copyFile.exists()) {
                if (copyFile.length() != doneByteLength) {
                    useTempCopy = true;
                    copyFile.delete();
                } else {
                    useTempCopy = false;
                }
            }
            if (useTempCopy) {
                tempFile.renameTo(copyFile);
            } else {
                tempFile.delete();
            }
            // Returns a path relative to saveFolder rather than an absolute one; processFile
            // resolves it afterwards.
            return saveFolder + "/" + fileKey;
        } finally {
            if (inputStream != null) inputStream.close();
            if (outputStream != null) outputStream.close();
        }
    }

    /**
     * 尝试通过 DocumentsContract (Storage Access Framework) 解析出文件的实际本地路径。
     *
     * <p>当传入的是 SAF 风格 URI (如 com.android.providers.media.documents) 时适用。
     */
    private String resolveDocumentPath(long[] outFileByteLength, Uri documentUri) {
        // Non-document URIs yield "", so fillItemInfo leaves absPath empty.
        if (!DocumentsContract.isDocumentUri(this, documentUri)) return "";
        // The document id is split at colons. The first part picks the MediaStore collection and
        // the second is used as the _id argument; for example "video:42" queries the Video
        // collection with _id=42. A matching type with no colon throws here, and fillItemInfo's
        // caller catches it.
        String docId = DocumentsContract.getDocumentId(documentUri);
        String type = docId.split(":")[0];
        String[] split = docId.split(":");
        Uri contentUri = null;
        if ("primary".equalsIgnoreCase(type)) contentUri = MediaStore.Files.getContentUri("external");
        else if ("image".equals(type)) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        else if ("video".equals(type)) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        else if ("audio".equals(type)) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Types other than primary, image, video and audio give "".
        if (contentUri == null) return "";
        return queryDataPath(outFileByteLength, contentUri, "_id=?", new String[]{split[1]});
    }

    /**
     * 用 ContentResolver.query 查询给定 uri 对应的 _size/_data 字段，把大小写入
     * outFileByteLength[0] 并返回实际磁盘路径。
     *
     * <p>_data 字段为空时，会按 uri.getPath() 的斜杠逐段尝试命中存在的路径作为 fallback。
     */
    private String queryDataPath(long[] outFileByteLength, Uri contentUri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the size and data columns are requested, and only the first row is used.
            String[] projection = new String[]{MediaStore.Files.FileColumns.SIZE, MediaStore.Files.FileColumns.DATA};
            cursor = getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Size is written before data is read, so outFileByteLength keeps the size even if
                // no path is found. A missing SIZE column throws into the outer catch and the
                // method returns "".
                outFileByteLength[0] = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                String resolved = null;
                try {
                    // A failure reading DATA is ignored so that the URI-path fallback still runs.
                    resolved = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                } catch (Exception e) {
                }
                // Fallback: leading path segments are stripped one at a time until an existing
                // file is found. For example, "/root/storage/emulated/0/a.mp4" is tried first,
                // then "/storage/emulated/0/a.mp4".
                if (resolved == null || resolved.length() == 0) {
                    // 如果获取不到path，尝试从uri中匹配路径
                    String tmpPath = contentUri.getPath();
                    int spIdx = -1;
                    while (true) {
                        if (tmpPath == null || tmpPath.length() == 0) break;
                        boolean exists = false;
                        try {
                            File fileTmp = new File(tmpPath);
                            exists = fileTmp.exists();
                        } catch (Exception ex) {
                            exists = false;
                        }
                        if (exists) {
                            resolved = tmpPath;
                            break;
                        }
                        // The search starts at index 1 so that the leading slash of the current
                        // path is skipped. After "/a.mp4" fails, no slash remains and the loop
                        // ends.
                        spIdx = tmpPath.indexOf("/", 1);
                        if (spIdx == -1) break;
                        tmpPath = tmpPath.substring(spIdx);
                    }
                }
                // When the query has no rows or throws, the method falls through to return "", so
                // callers only ever get a non-null string.
                return resolved != null ? resolved : "";
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return "";
    }

    /**
     * 收集 intent 中携带的所有文件 URI，解析为文件项并通知 JS 侧。
     *
     * <p>支持：
     *   <ul>
     *     <li>{@code action=VIEW / SEND}：取 {@code EXTRA_STREAM}，fallback {@code intent.data}；</li>
     *     <li>{@code action=SEND_MULTIPLE}：取 {@code EXTRA_STREAM} 列表。</li>
     *   </ul>
     *
     * <p>每个 URI 通过 {@link #fillItemInfo} 填充 absPath/size 字段，最终把所有信息放入
     * {@link #openedItems} 静态字段，记录日志，并通过 {@code jsCallOrNull} 发送
     * onSystemOpenFiles 事件给前端。
     *
     * <p>注意：本方法由 {@link #handleIntent} 调用，activity 自身的 finish 由 handleIntent
     * 的 finally 块处理。
     */
    private void collectIntent(Intent intent) {
        // A null action or type is normalised to "", so the equals checks and the stored static
        // fields never hold null.
        String action = intent.getAction() == null ? "" : intent.getAction();
        String mimeType = intent.getType() == null ? "" : intent.getType();
        ArrayList<Uri> items = new ArrayList<Uri>();
        boolean isVIEW = Intent.ACTION_VIEW.equals(action);
        boolean isSEND = Intent.ACTION_SEND.equals(action);
        boolean isSEND_MULTIPLE = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (isVIEW || isSEND) {
            Uri singleUri = null;
            // EXTRA_STREAM is tried first, and the catch covers an extra that is not a Uri; intent
            // data is the fallback.
            try {
                singleUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            } catch (Exception ignored) {
            }
            if (singleUri == null) {
                singleUri = intent.getData();
            }
            if (singleUri != null) {
                items.add(singleUri);
            }
        } else if (isSEND_MULTIPLE) {
            List<Uri> uriList = null;
            try {
                // Actions other than these three leave items empty, but state is still stored and
                // JS is still notified.
                uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            } catch (Exception ignored) {
            }
            if (uriList != null) {
                items.addAll(uriList);
            }
        }
        ArrayList<JSONObject> tmpOpenedItems = new ArrayList<JSONObject>();
        for (int i = 0, len = items.size(); i < len; i++) {
            Uri uri = items.get(i);
            if (uri == null) {
                continue;
            }
            // Defaults are set before resolution, so an item whose lookup fails or throws is still
            // added with absPath "" and size 0.
            JSONObject item = new JSONObject();
            item.put("uri", uri.toString());
            item.put("absPath", "");
            item.put("size", 0);
            try {
                fillItemInfo(uri, item);
            } catch (Exception e) {
            }
            tmpOpenedItems.add(item);
        }
        // The static fields are written only after every item has been built, and openedItems
        // points to a new list.
        intentAction = action;
        // The local mimeType shadows the static field, so the class name is what writes the static
        // field here.
        SystemOpenFilesActivity.mimeType = mimeType;
        openedItems = tmpOpenedItems;
        MelvoTroNativePlugin.pluginLog.info("onSystemOpenFiles",
                "接收到 intentAction=" + action + " mimeType=" + mimeType + " items=" + JSON.toJSONString(tmpOpenedItems));
        // The payload carries only the action; JS must call sendState to fetch the items.
        JSONObject msgPayload = new JSONObject();
        msgPayload.put("action", "onSystemOpenFiles");
        if (MelvoTroNativePlugin.jsCallOrNull != null) {
            try {
                MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(msgPayload);
            } catch (Exception ex_forEmit) {
            }
        }
    }

    /**
     * 填充单个待处理项的 absPath 和 size 字段。
     *
     * <p>先检查 uri scheme 是否为 file / content；file 直接读 java.io.File；content 先
     * 调 queryDataPath 查询，再 fallback resolveDocumentPath 走 SAF 路径。
     */
    private void fillItemInfo(Uri uri, JSONObject item) {
        String scheme = uri.getScheme();
        // A null scheme, or any scheme other than file or content, returns early and leaves the
        // defaults in place.
        if (scheme == null) {
            return;
        }
        long byteLength = 0;
        if (scheme.equals("file")) {
            String path = uri.getPath();
            // File paths inside the app data directory are rejected before any size is set, so
            // both defaults stay.
            if (path == null || isInsideAppDataDir(path)) {
                return;
            }
            item.put("absPath", path);
            // File.length gives 0 for a missing file.
            byteLength = new File(path).length();
        } else if (scheme.equals("content")) {
            long[] fileByteLength = new long[]{0};
            // The URI itself is queried first, then the SAF document lookup is tried. Both share
            // the same size array, so a size found by the first query can remain.
            String filePath = queryDataPath(fileByteLength, uri, null, null);
            if (filePath.length() == 0) {
                filePath = resolveDocumentPath(fileByteLength, uri);
            }
            // Paths inside the app data directory are blanked, but the size found is still stored.
            if (filePath.length() > 0 && isInsideAppDataDir(filePath)) {
                filePath = "";
            }
            item.put("absPath", filePath);
            byteLength = fileByteLength[0];
        } else {
            return;
        }
        item.put("size", byteLength);
    }

    /**
     * 判断给定路径 (规范化后) 是否位于本 App 的私有数据目录内。
     */
    private boolean isInsideAppDataDir(String path) {
        try {
            // Canonical paths resolve ".." and symbolic links. The separator suffix stops a
            // sibling from matching: with base "/data/user/0/app", the path "/data/user/0/app2/x"
            // is false.
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (Exception e) {
            // Any failure counts as inside, so the caller drops the path.
            return true;
        }
    }

    /**
     * 把"打开的外部文件"复制到 App 私有目录的 saveFolder 下。
     *
     * <p>请求参数约定：
     *   <ul>
     *     <li>sid: 任务 id，随进度事件 onImportSOF_JD 一起上报</li>
     *     <li>saveFolder: App 私有目录内的相对路径</li>
     *     <li>saveMode: copyUri 表示强制复制；其他表示先尝试直接读取 absPath</li>
     *     <li>item: 含 {uri, absPath, size} 字段的对象</li>
     *   </ul>
     *
     * <p>流程：校验参数后通过 runTask 执行，检查媒体类型并申请读权限；通过后调用
     * processFile 完成复制、提取媒体元数据并回调 success。
     */
    public static void importFile(final PluginCore.ApiRequest request) {
        String sid = MediaUtils.orEmpty(request.args.getString("sid"));
        final String saveFolder = request.args.getString("saveFolder");
        String saveMode = MediaUtils.orEmpty(request.args.getString("saveMode"));
        JSONObject item = request.args.getJSONObject("item");
        String uri = "";
        String absPath = "";
        long size = 0;
        if (item != null) {
            uri = item.getString("uri");
            absPath = item.getString("absPath");
            size = item.getLongValue("size");
        }
        // An item with an empty absPath, which includes any item fillItemInfo could not resolve,
        // fails here before any task runs.
        if (absPath == null || absPath.length() == 0) {
            request.fail("", "要打开的文件路径为空");
            return;
        }
        if (saveFolder == null || saveFolder.length() == 0) {
            request.fail("", "未提供保存文件夹");
            return;
        }
        final String absPath_ = absPath;
        final String uri_ = uri;
        final long size_ = size;
        request.runTask(new PluginCore.Task() {
            @Override
            public void execute() {
                // The media type is judged from the lowercased path. Non-media files are reported
                // through success with mediaTypeError, not through fail.
                String pathNameLowerCase = absPath_.toLowerCase();
                final boolean isAudio = MediaScanner.isAudioFile(pathNameLowerCase);
                final boolean isVideo = MediaScanner.isVideoFile(pathNameLowerCase);
                if (!isAudio && !isVideo) {
                    JSONObject ret = new JSONObject();
                    ret.put("error", "非音视频文件");
                    ret.put("mediaTypeError", true);
                    request.success(ret);
                    return;
                }
                // 请求权限
                if ((isAudio && PluginCore.PluginApi.audioGranted) || (isVideo && PluginCore.PluginApi.videoGranted)) {
                    processFile(request, sid, saveFolder, saveMode, isVideo, uri_, absPath_, size_);
                } else {
                    PluginCore.PluginApi.requestMediaPermissions(request, isAudio, isVideo, false, new PluginCore.Callback() {
                        @Override
                        public Object onResult(Object result, Exception err) {
                            // A "userCall" result is acknowledged without processing or replying.
                            // Any other non-null result proceeds; a null result replies through
                            // success with fileNoPermission.
                            if ("userCall".equals(result)) {
                                return true;
                            }
                            if (result != null) {
                                processFile(request, sid, saveFolder, saveMode, isVideo, uri_, absPath_, size_);
                            } else {
                                JSONObject ret = new JSONObject();
                                ret.put("error", err.getMessage());
                                ret.put("fileNoPermission", true);
                                request.success(ret);
                            }
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * 继续处理"导入文件"：必要时复制到 App 私有目录，并提取媒体元数据。
     *
     * <p>分支逻辑：
     *   <ul>
     *     <li>file://：直接用本地路径，audioRef=null</li>
     *     <li>content://：saveMode 为 copyUri 或无法直接读取 absPath 时清空路径；
     *         非 copyUri 时尝试根据媒体 id 构造 audioRef 或 videoRef；</li>
     *   </ul>
     * 复制逻辑由 copyUriToFile 完成 (按 100ms 上报进度到 onImportSOF_JD)。最后由
     * MediaScanner.readMetadata 提取媒体信息。
     *
     * <p>错误处理：异常 catch 后转 request.fail。
     */
    static void processFile(PluginCore.ApiRequest request, String sid, String saveFolder, String saveMode,
                            boolean isVideo, String uri, String absPath, long size) {
        try {
            // The file name comes from absPath even for content URIs. It supplies the extension
            // for copies and is passed to readMetadata.
            File srcFile = new File(absPath);
            String filename = srcFile.getName();
            String filePath = absPath;
            String filePathRef = "";
            Uri uriObj = Uri.parse(uri);
            String uriScheme = uriObj.getScheme();
            boolean copyFile = false;
            MediaUtils.MediaRef mediaRef = null;
            // File URIs use the path from the URI itself, not absPath.
            if ("file".equals(uriScheme)) {
                // file
                filePathRef = filePath = uriObj.getPath();
            } else if ("content".equals(uriScheme)) {
                // content
                boolean needCopy = "copyUri".equals(saveMode);
                boolean canRead = false;
                if (!needCopy) {
                    // 有没有读的权限
                    FileInputStream checkFIS = null;
                    try {
                        checkFIS = new FileInputStream(absPath);
                        checkFIS.read();
                        canRead = true;
                    } catch (Exception e) {
                    } finally {
                        if (checkFIS != null) checkFIS.close();
                    }
                }
                if (!canRead) {
                    filePath = "";
                }
                filePathRef = filePath;
                String lastPath = uriObj.getLastPathSegment();
                // A MediaStore reference is tried only when copying was not requested, the path is
                // unreadable and the last segment is all digits. For example, a URI ending in
                // /video/media/42 gives videoRef(42).
                boolean isUriId = !needCopy && filePath.length() == 0 && Pattern.matches("^\\d+$", lastPath);
                if (isUriId) {
                    // 如果可以转为long，说明当前可能是系统文件的id
                    long mediaId = Long.parseLong(lastPath);
                    // The collection is chosen by URI prefix. Digit-ending URIs outside the Video
                    // and Audio collections get no reference and are copied below.
                    if (uri.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString())) {
                        mediaRef = MediaUtils.MediaRef.videoRef(mediaId, absPath);
                    } else if (uri.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                        mediaRef = MediaUtils.MediaRef.audioRef(mediaId, absPath);
                    }
                }
                // Copying happens only when there is neither a readable path nor a media
                // reference. filePathRef keeps the relative saveFolder path, while filePath
                // becomes absolute.
                if (mediaRef == null && filePath.length() == 0) {
                    // 无法直接读取且没有媒体 id 引用时，就复制一份
                    copyFile = true;
                    filePathRef = filePath = copyUriToFile(request, sid, saveFolder, uriObj, filename, size);
                    filePath = PluginCore.PluginApi.resolvePath(request, filePath).getAbsolutePath();
                }
            } else {
                request.fail("", "不支持此文件uri[" + uriObj + "]");
                return;
            }
            // A null metadata result is turned into fail rather than success.
            JSONObject result = MediaScanner.readMetadata(isVideo, -1, -1, filePath, filePathRef, mediaRef,
                    request.api.context, filename, size);
            if (result != null) {
                JSONObject ret = new JSONObject();
                ret.put("file", result);
                ret.put("isVideo", isVideo);
                ret.put("copyFile", copyFile);
                request.success(ret);
            } else {
                request.fail("", "未获取到媒体信息");
            }
        } catch (final Exception ex) {
            // Any exception, including a copy I/O error or an unparsable uri, ends in fail.
            request.fail("获取文件信息异常：", ex.getMessage());
        }
    }

    /**
     * 返回当前累积的"待处理文件"信息给 JS 调用方，并立即重置状态。
     */
    public static void sendState(final PluginCore.ApiRequest request) {
        // openedItems is copied into a JSONArray; a null list gives an empty array.
        JSONArray items = new JSONArray();
        if (openedItems != null) {
            for (int i = 0, len = openedItems.size(); i < len; i++) {
                items.add(openedItems.get(i));
            }
        }
        JSONObject ret = new JSONObject();
        ret.put("items", items);
        ret.put("error", errorMessage);
        ret.put("android_mimeType", mimeType);
        ret.put("android_intentAction", intentAction);
        // State is reset after the reply is built and before success is sent, so each intent's
        // items are handed out once.
        resetState();
        request.success(ret);
    }

    /**
     * 对传入的 intent 进行 resetState + collectIntent，然后拉起 App 主界面并 finish。
     */
    private void handleIntent(Intent intent) {
        try {
            // The reset comes first, so an exception inside collectIntent leaves no stale items,
            // and the errorMessage set in the catch survives until sendState.
            resetState();
            collectIntent(intent);
        } catch (Exception e) {
            errorMessage = "处理系统打开文件发生异常：" + e;
            MelvoTroNativePlugin.pluginLog.error("处理系统打开文件", "发生异常：" + e);
        } finally {
            // 把应用启动起来
            Intent singleIntent = new Intent(Intent.ACTION_MAIN);
            singleIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            singleIntent.setPackage(getPackageName());
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(singleIntent, 0);
            if (list.size() > 0) {
                ResolveInfo launcher = list.get(0);
                String packageName = launcher.activityInfo.packageName; //获得包名
                String className = launcher.activityInfo.name;//获得主activity类名
                singleIntent.setComponent(new ComponentName(packageName, className));
                startActivity(singleIntent);
            } else {
                MelvoTroNativePlugin.pluginLog.error("处理系统打开文件", "没有找到要启动的App主界面");
            }
            // The activity finishes on every path, so it never stays on top of the app.
            this.finish();
        }
    }

    /**
     * Activity 入口：onCreate — 取本次启动 intent 交给 handleIntent。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The launch intent is handled as soon as the activity is created.
        handleIntent(intent);
    }

    /**
     * Activity 入口：onNewIntent — 收到新的 intent 时重复走 handleIntent 流程。
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A redelivered intent runs the same flow, and its reset replaces any items JS has not yet
        // fetched.
        handleIntent(intent);
    }
}
