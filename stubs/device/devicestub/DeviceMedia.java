// Stand-in for the device's media library and media decoders, which Robolectric does not have.
// It registers a MediaStore provider over the storage folder and tells Robolectric's media
// shadows what the device would decode from each media file, read lazily from the real file by
// Debian's ffprobe and ffmpeg: durations, tags, video size and rotation, cover and frames, and
// 16-bit PCM passed through an audio/raw decoder.
package devicestub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceMedia {
    static final String RAW_DECODER = "device.audio.raw.decoder";
    private static final Map<String, Probe> probes = new ConcurrentHashMap<>();

    /** What ffprobe read from one file; null fields were not in it. */
    static final class Probe {
        long durationMs;
        JSONObject tags = new JSONObject();
        int width, height, rotation, sampleRate, channels;
        boolean hasAudio, hasVideo;
        int coverStream = -1;
    }

    /** Sets the storage folder up as the device's external storage, with its media library. */
    public static void install(File storage) {
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        MediaStoreProvider.root = storage;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            Probe probe = probe(fileFor(ReflectionHelpers.getField(dataSource, "dataSource")));
            return probe == null ? null : new ShadowMediaPlayer.MediaInfo((int) probe.durationMs, 0);
        });
        MediaFormat raw = new MediaFormat();
        raw.setString(MediaFormat.KEY_MIME, "audio/raw");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(RAW_DECODER).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(raw).build()).build());
        ShadowMediaCodec.addDecoder(RAW_DECODER, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in)));
    }

    /** A plain path, a file:// URI or a content://media URI of the library. */
    static File fileFor(String source) {
        if (source == null) return null;
        if (source.startsWith("content://media/")) return MediaStoreProvider.fileFor(Uri.parse(source));
        return new File(source.startsWith("file://") ? Uri.parse(source).getPath() : source);
    }

    /** null when the file is missing or ffprobe cannot read it. */
    static Probe probe(File file) {
        if (file == null || !file.isFile()) return null;
        String key = file.getAbsolutePath() + ":" + file.length() + ":" + file.lastModified();
        Probe cached = probes.get(key);
        if (cached != null) return cached;
        try {
            JSONObject json = JSON.parseObject(new String(run("ffprobe", "-v", "error", "-print_format", "json",
                    "-show_format", "-show_streams", file.getAbsolutePath()), "UTF-8"));
            JSONObject format = json.getJSONObject("format");
            if (format == null) return null;
            Probe probe = new Probe();
            probe.durationMs = (long) (format.getDoubleValue("duration") * 1000);
            putTags(probe.tags, format.getJSONObject("tags"));
            JSONArray streams = json.getJSONArray("streams");
            for (int i = 0; streams != null && i < streams.size(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                JSONObject disposition = stream.getJSONObject("disposition");
                boolean attachedPic = disposition != null && disposition.getIntValue("attached_pic") == 1;
                if ("audio".equals(stream.getString("codec_type")) && !probe.hasAudio) {
                    probe.hasAudio = true;
                    probe.sampleRate = stream.getIntValue("sample_rate");
                    probe.channels = stream.getIntValue("channels");
                    putTags(probe.tags, stream.getJSONObject("tags"));
                } else if ("video".equals(stream.getString("codec_type")) && attachedPic) {
                    probe.coverStream = stream.getIntValue("index");
                } else if ("video".equals(stream.getString("codec_type")) && !probe.hasVideo) {
                    probe.hasVideo = true;
                    probe.width = stream.getIntValue("width");
                    probe.height = stream.getIntValue("height");
                    JSONObject tags = stream.getJSONObject("tags");
                    if (tags != null && tags.containsKey("rotate")) probe.rotation = tags.getIntValue("rotate");
                    JSONArray sideData = stream.getJSONArray("side_data_list");
                    for (int j = 0; sideData != null && j < sideData.size(); j++) {
                        if (sideData.getJSONObject(j).containsKey("rotation")) {
                            // The display matrix turns counter-clockwise; the device reports clockwise degrees.
                            probe.rotation = ((-sideData.getJSONObject(j).getIntValue("rotation")) % 360 + 360) % 360;
                        }
                    }
                }
            }
            probes.put(key, probe);
            return probe;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void putTags(JSONObject into, JSONObject tags) {
        if (tags == null) return;
        for (String name : tags.keySet()) into.putIfAbsent(name.toLowerCase(), tags.getString(name));
    }

    /** The embedded cover's bytes as stored in the file, or null. */
    static byte[] cover(File file) {
        Probe probe = probe(file);
        if (probe == null || probe.coverStream < 0) return null;
        byte[] bytes = run("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-map", "0:" + probe.coverStream,
                "-frames:v", "1", "-c", "copy", "-f", "image2pipe", "-");
        return bytes.length == 0 ? null : bytes;
    }

    /** The video frame at the given time, or null. */
    static Bitmap frame(File file, long timeUs) {
        Probe probe = probe(file);
        if (probe == null || !probe.hasVideo) return null;
        byte[] png = run("ffmpeg", "-v", "error", "-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", file.getAbsolutePath(),
                "-map", "0:V:0", "-frames:v", "1", "-c:v", "png", "-f", "image2pipe", "-");
        return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    /** The first audio track as interleaved 16-bit little-endian PCM. */
    static byte[] pcm(File file) {
        return run("ffmpeg", "-v", "error", "-i", file.getAbsolutePath(), "-map", "0:a:0", "-f", "s16le", "-c:a", "pcm_s16le", "-");
    }

    /** The audio/raw track that the device's extractor would give for the file, or null. */
    static MediaFormat audioFormat(Probe probe) {
        if (probe == null || !probe.hasAudio) return null;
        return MediaFormat.createAudioFormat("audio/raw", probe.sampleRate, probe.channels);
    }

    private static byte[] run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(out);
            }
            return process.waitFor() == 0 ? out.toByteArray() : new byte[0];
        } catch (Exception ex) {
            return new byte[0];
        }
    }
}
