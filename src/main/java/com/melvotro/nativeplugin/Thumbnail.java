/*
 * Checks a thumbnail request's arguments and answers success at once. A background thread then
 * works through the file list: for audio it takes the embedded cover picture, and for video the
 * sync frame nearest the start. Each picture is saved as a full-size JPEG and as a small JPEG that
 * may be scaled and center-cropped, and each file's outcome goes out as an "update" event. The
 * loop finishes with an "ended" event. All events pass through sendEvent, which tags them with the
 * request sid. A static lock and timestamp give every output pair a distinct, increasing name
 * prefix, even when several requests run at once.
 */
package com.melvotro.nativeplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 抽取缩略图封面
 */
public final class Thumbnail {
    /**
     * Shared logger, used only when the worker loop fails as a whole.
     */
    public static PluginCore.Logger logger = MelvoTroNativePlugin.pluginLog; // 日志
    /**
     * Zero-length array used only as a monitor guarding lastTimestamp across all instances and
     * worker threads.
     */
    private static final byte[] lock = new byte[0];
    /**
     * Last millisecond value handed out as a file-name prefix; it is static so concurrent requests
     * never reuse a prefix.
     */
    private static long lastTimestamp = 0;

    /**
     * Request whose args supply the parameters; it also receives fail/success and is needed to
     * resolve paths.
     */
    private PluginCore.ApiRequest call;

    private String sid; // 回调传识别码参数
    private String mediaType; // 媒体类型参数
    private String saveFolder; // 保存文件的文件夹
    private int smallWidth; // 小图的尺寸
    private int smallHeight;
    /**
     * Each entry is an object whose "rd" is echoed back in its event and whose "path" names the
     * media to read.
     */
    private JSONArray fileList; // 需要生成缩略图的文件列表

    /**
     * Set only after mediaType passes validation; it chooses extractFrame over extractCover.
     */
    private boolean isVideo;
    private File saveDir;


    /**
     * 开始执行
     * @param call 调用对象
     */
    public static void start(PluginCore.ApiRequest call) {
        // A fresh instance per request keeps parameters apart; only lock and lastTimestamp are
        // shared.
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.call = call;
        thumbnail.sid = thumbnail.call.args.getString("sid");
        thumbnail.mediaType = thumbnail.call.args.getString("type");
        thumbnail.saveFolder = thumbnail.call.args.getString("saveFolder");
        // fastjson's getIntValue yields 0 for a missing key, so absent sizes are rejected by the
        // positive-size check below.
        thumbnail.smallWidth = thumbnail.call.args.getIntValue("smallWidth");
        thumbnail.smallHeight = thumbnail.call.args.getIntValue("smallHeight");
        thumbnail.fileList = thumbnail.call.args.getJSONArray("list");

        // 参数检查
        if (thumbnail.sid == null || thumbnail.sid.length() == 0) {
            thumbnail.call.fail("", "缩略图sid参数无效"); return;
        }
        // A trailing slash is rejected, so the folder must be given without one.
        if (thumbnail.saveFolder == null || thumbnail.saveFolder.length() == 0 || thumbnail.saveFolder.endsWith("/")) {
            thumbnail.call.fail("", "缩略图saveFolder参数无效"); return;
        }
        try {
            thumbnail.saveDir = PluginCore.PluginApi.resolvePath(thumbnail.call, thumbnail.saveFolder);
            // The mkdirs result is not checked; a folder that cannot be created shows up later as
            // a save error for each file.
            thumbnail.saveDir.mkdirs();
        } catch (Exception e) {
            thumbnail.call.fail("", "缩略图saveFolder参数处理错误：" + e.getMessage()); return;
        }
        // Wrapping the value in commas forces an exact match. For example, "vid" becomes ",vid,",
        // which is not a substring, and a null type becomes ",null,", which also fails.
        if (!",audio,video,".contains("," + thumbnail.mediaType + ",")) {
            thumbnail.call.fail("", "缩略图媒体类型["+ thumbnail.mediaType +"]无效"); return;
        }
        thumbnail.isVideo = thumbnail.mediaType.equals("video");
        if (thumbnail.smallWidth <= 0 || thumbnail.smallHeight <= 0) {
            thumbnail.call.fail("", "缩略图小图尺寸参数无效"); return;
        }
        if (thumbnail.fileList == null || thumbnail.fileList.size() <= 0) {
            thumbnail.call.fail("", "缩略图媒体文件列表为空"); return;
        }
        // Success is returned before any work starts; per-file results arrive only through events.
        thumbnail.call.success(new JSONObject());

        PluginCore.ThreadUtil.startThread(new Runnable() {
            public void run() {
                try {
                    int count = thumbnail.fileList.size();
                    for (int i = 0; i < count; i++) {
                        JSONObject item = thumbnail.fileList.getJSONObject(i);
                        String id = item.getString("rd");
                        String file = item.getString("path");

                        // 生成两个文件名
                        String fileName;
                        // Two files in the same millisecond get distinct names. If both read 1000,
                        // the first gets 1000 and the second 1001, giving "1000r-b.jpg" and
                        // "1001r-b.jpg".
                        synchronized (lock) {
                            long now = System.currentTimeMillis();
                            if (now <= lastTimestamp) now = lastTimestamp + 1;
                            lastTimestamp = now;
                            fileName = now + "r";
                        }
                        String fileName1 = fileName + "-b.jpg";
                        String fileName2 = fileName + "-m.jpg";
                        File save1 = new File(thumbnail.saveDir, fileName1);
                        File save2 = new File(thumbnail.saveDir, fileName2);
                        long len1 = 0, len2 = 0;
                        // Holds big width, big height, small width and small height; it stays all
                        // zero when extraction or saving fails.
                        int[] size4 = new int[] { 0, 0, 0, 0 };

                        // 执行获取
                        long now = System.currentTimeMillis();
                        // One-element array so the extract methods can hand back an error text
                        // alongside the bitmap.
                        String[] msg = new String[] { "" };
                        MediaUtils.MediaRef mediaRef = MediaUtils.parseMediaRef(file);
                        Bitmap bmp = thumbnail.isVideo
                                ? thumbnail.extractFrame(file, mediaRef, msg)
                                : thumbnail.extractCover(file, mediaRef, msg);
                        boolean isOk = false;
                        if (bmp != null) {
                            isOk = true;
                            FileOutputStream out1 = null;
                            FileOutputStream out2 = null;
                            try {
                                try {
                                    out1 = new FileOutputStream(save1);
                                    // The big image keeps the original dimensions at quality 85.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, out1);
                                    int w = bmp.getWidth();
                                    int h = bmp.getHeight();
                                    size4[0] = w;
                                    size4[1] = h;

                                    // 原图宽高都大于小图尺寸时，等比缩小后居中裁剪出小图
                                    float ws = thumbnail.smallWidth * 1f / w;
                                    float hs = thumbnail.smallHeight * 1f / h;
                                    if (ws < 1 && hs < 1) {
                                        // 小图需要截小
                                        float s = Math.max(ws, hs);
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(s, s);
                                        bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
                                        int w2 = bmp.getWidth();
                                        int h2 = bmp.getHeight();
                                        int l = Math.max(0, (w2 - thumbnail.smallWidth) / 2);
                                        int t = Math.max(0, (h2 - thumbnail.smallHeight) / 2);
                                        w2 = Math.min(thumbnail.smallWidth, w2 - l);
                                        h2 = Math.min(thumbnail.smallHeight, h2 - t);
                                        // When both offsets are zero, the scaled bitmap is kept
                                        // without cropping.
                                        if (l > 0 || t > 0) {
                                            bmp = Bitmap.createBitmap(bmp, l, t, w2, h2);
                                        }
                                    }

                                    // 保存小图
                                    out2 = new FileOutputStream(save2);
                                    // The small image is written at the lower quality 70.
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 70, out2);
                                    size4[2] = bmp.getWidth();
                                    size4[3] = bmp.getHeight();
                                } finally {
                                    if (out1 != null) out1.close();
                                    if (out2 != null) out2.close();
                                }
                                // Lengths are read after closing, so they reflect the flushed
                                // files.
                                len1 = save1.length();
                                len2 = save2.length();
                            } catch (Exception e) {
                                isOk = false;
                                // The save error is appended after any earlier extraction message,
                                // joined by "。".
                                msg[0] = (msg[0].length() > 0 ? msg[0] + "。" : "") + "保存图片出错：" + e;
                            }
                        }

                        // 发送处理结果
                        JSONObject event = new JSONObject();
                        event.put("rd", id);
                        // Only bare file names are reported, relative to saveFolder; they are
                        // empty when the item failed.
                        event.put("img1", isOk ? fileName1 : "");
                        event.put("img2", isOk ? fileName2 : "");
                        event.put("len1", len1);
                        event.put("len2", len2);
                        event.put("size4", size4);
                        event.put("msh", System.currentTimeMillis() - now);
                        event.put("msg", msg[0]);
                        thumbnail.sendEvent("update", event);
                    }

                    // 最后，结束
                    thumbnail.sendEndError("");
                }
                catch (Exception e) {
                    logger.error("缩略图处理", "处理发生异常：" + e);
                    try {
                        // The inner try keeps a failed final send from escaping the worker thread.
                        thumbnail.sendEndError("缩略图处理发生异常：" + e.getMessage());
                    } catch (Exception oe) {
                    }
                }
            }
        });
    }

    /**
     * 发送结束错误，单次转换结束
     */
    private void sendEndError(String endErrMsg) {
        JSONObject event = new JSONObject();
        event.put("endErrMsg", endErrMsg);
        sendEvent("ended", event);
    }

    /**
     * 发送数据
     * @param type  事件参数type
     * @param event  事件参数/主体
     */
    private void sendEvent(String type, JSONObject event) {
        // Adds action, sid and type to the caller's object itself. The event is silently dropped
        // when no JS callback is set or the invoke throws.
        event.put("action", "onMediaThumbnail");
        event.put("sid", sid);
        event.put("type", type);
        if (MelvoTroNativePlugin.jsCallOrNull != null) {
            try {
                MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(event);
            } catch (Exception oe) { }
        }
    }

    // -------------------------------------------------------------------------------------
    // 从音视频文件中刮取封面或视频截帧
    // -------------------------------------------------------------------------------------

    /**
     * 抽取音频封面
     * @param file  文件路径
     * @param mediaRef 媒体引用信息，为null时按文件路径读取
     * @param msg 消息参数
     * @return 封面图像未获取时返回null
     */
    private Bitmap extractCover(String file, MediaUtils.MediaRef mediaRef, String[] msg) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            if (mediaRef != null) {
                // A parsed media reference is opened as a URI through the app context; otherwise
                // the path is resolved against the request.
                mmr.setDataSource(call.api.context, mediaRef.toUri());
            } else {
                mmr.setDataSource(PluginCore.PluginApi.resolvePath(call, file).getAbsolutePath());
            }

            // Codes separate the failure kinds: 401 means no embedded picture, 402 means it cannot
            // be decoded, and 500 means an exception was thrown.
            byte[] data = mmr.getEmbeddedPicture();
            if (data == null) {
                msg[0] = "[401]没有封面图";
                return null;
            }
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bmp == null) {
                msg[0] = "[402]封面图无法解码";
            }
            return bmp;
        } catch (Exception e) {
            msg[0] = "[500]出错：" + e;
            return null;
        } finally {
            try {
                // The retriever is released on every path, and release errors are ignored so they
                // cannot hide the result.
                if (mmr != null) mmr.release();
            } catch (Exception me) { }
        }
    }

    /**
     * 抽取视频首帧
     * @param file  文件路径
     * @param mediaRef 媒体引用信息，为null时按文件路径读取
     * @param msg 消息参数
     * @return 封面图像未获取时返回null
     */
    private Bitmap extractFrame(String file, MediaUtils.MediaRef mediaRef, String[] msg) {
        MediaMetadataRetriever mmr = null;
        try {
            mmr = new MediaMetadataRetriever();
            if (mediaRef != null) {
                mmr.setDataSource(call.api.context, mediaRef.toUri());
            } else {
                mmr.setDataSource(PluginCore.PluginApi.resolvePath(call, file).getAbsolutePath());
            }

            // Time 0 is in microseconds; OPTION_CLOSEST_SYNC takes the sync frame nearest the
            // start, and a null result is reported as 402.
            Bitmap bmp = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null) {
                msg[0] = "[402]无法提取缩略图";
            }
            return bmp;
        } catch (Exception e) {
            msg[0] = "[500]出错：" + e;
            return null;
        } finally {
            try {
                if (mmr != null) mmr.release();
            } catch (Exception me) { }
        }
    }
}
