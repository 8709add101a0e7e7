/*
 * Converts MediaStore records between content URIs and the plugin's text keys. MediaRef holds a
 * record's type, id and path; toKey writes ms:{type}:{id}:{path}, parseMediaRef reads it back,
 * toUri builds the content URI and isInLibrary checks whether that URI still returns a row. Small
 * string helpers for null handling and hex output sit alongside.
 */
package com.melvotro.nativeplugin;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 媒体工具类：处理 MediaStore URI 的解析和转换。
 *
 * <p>MediaStore 资源使用统一的 ms: key 格式：
 * {@code ms:audio:123:/path/to/file.mp3} 或 {@code ms:video:456:/path/to/video.mp4}
 */
public final class MediaUtils {

    /**
     * 媒体引用：表示一个 MediaStore 记录的身份（类型、ID、路径）。
     *
     * <p>该类充当 MediaStore 资源与插件内部 key 之间的转换器。
     */
    public static final class MediaRef {
        /** 媒体类型：记录是音频还是视频 */
        public final String mediaType;

        /** MediaStore._ID：用于在 MediaStore 查询中定位记录 */
        public final long mediaId;

        /** 文件路径：写入 key 中 */
        public final String path;

        private MediaRef(String mediaType, long mediaId, String path) {
            this.mediaType = mediaType;
            this.mediaId = mediaId;
            this.path = path;
        }

        /**
         * 创建 audio 类型的 MediaRef。
         */
        public static MediaRef audioRef(long mediaId, String path) {
            return new MediaRef("audio", mediaId, path);
        }

        /**
         * 创建 video 类型的 MediaRef。
         */
        public static MediaRef videoRef(long mediaId, String path) {
            return new MediaRef("video", mediaId, path);
        }

        /**
         * 将 MediaRef 转换为 MediaStore URI。
         * 例如：audio:123 → content://media/external/audio/media/123
         */
        public final Uri toUri() {
            Uri base = "video".equals(this.mediaType) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                       MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // E.g. a video ref with id 456 gives the video collection URI with /456 appended; any
            // type other than "video" uses the audio collection.
            return ContentUris.withAppendedId(base, this.mediaId);
        }

        /**
         * 检查该媒体是否仍在 MediaStore 中（是否被删除）。
         */
        public final boolean isInLibrary(Context context) {
            Cursor c = context.getContentResolver().query(toUri(), null, null, null, null);
            try {
                // A null cursor counts as not in the library.
                return (c != null ? c.getCount() : 0) > 0;
            } finally {
                if (c != null) c.close();
            }
        }

        /**
         * 转换为内部 key 格式：ms:{type}:{id}:{path}
         */
        public final String toKey() {
            // The path is appended as is; parseMediaRef can still read it back because type and id
            // contain no colons.
            return "ms:" + this.mediaType + ":" + this.mediaId + ":" + this.path;
        }
    }

    public static String orEmpty(String value) {
        // Maps null to an empty string and returns every other string unchanged, without trimming.
        return (value == null || value.length() == 0) ? "" : value;
    }

    /**
     * 将字节数组转换为十六进制字符串。
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 255 avoids sign extension, and single digits get a leading zero: byte
            // -1 gives "ff", 10 gives "0a".
            String h = Integer.toHexString(b & 255);
            if (h.length() == 1) sb.append('0');
            sb.append(h);
        }
        return sb.toString();
    }

    /**
     * Type is word characters and id is digits, so the first two colons delimit them and the rest
     * of the string, colons included, becomes the path.
     */
    private static final Pattern MEDIA_URI_PATTERN =
            Pattern.compile("^ms:(\\w+):(\\d+):(.*)$");

    /**
     * 从内部 key 格式解析 MediaRef：ms:{type}:{id}:{path}
     */
    public static MediaRef parseMediaRef(String raw) {
        Matcher m = MEDIA_URI_PATTERN.matcher(raw);
        if (!m.find()) return null;
        String type = m.group(1);
        // E.g. "ms:video:456:/sdcard/v.mp4" gives a video ref with id 456 and path
        // "/sdcard/v.mp4"; an unknown type or non-matching text returns null.
        long id = Long.parseLong(orEmpty(m.group(2)));
        String path = orEmpty(m.group(3));
        if ("audio".equals(type)) return MediaRef.audioRef(id, path);
        if ("video".equals(type)) return MediaRef.videoRef(id, path);
        return null;
    }
}
