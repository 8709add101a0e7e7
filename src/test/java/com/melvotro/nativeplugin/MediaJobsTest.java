/*
 * Runs the plugin's media actions on the files Media generates: the three scan modes, thumbnails,
 * playback with both player implementations, path checks, sharing and importing. Each test gets a
 * fresh Harness, and setUp grants audio and video read permissions and registers jsCall first, so
 * events reach the harness lines. Helpers clear those lines before an action and then wait for its
 * own event, and playback checks use play or waitFor so the device clock advances. key reads
 * MediaStore directly to build the key that scans report.
 */
package com.melvotro.nativeplugin;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import devicestub.DeviceMediaExtractorShadow;
import devicestub.DeviceMetadataRetrieverShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The media jobs on real files, read through the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMetadataRetrieverShadow.class, DeviceMediaExtractorShadow.class})
public class MediaJobsTest {
    private Harness h;
    private Application app;
    private File storage;

    @Before
    public void setUp() throws Exception {
        // Media builds the folder once per run, so all tests read the same files.
        storage = Media.storage();
        h = new Harness(storage);
        app = RuntimeEnvironment.getApplication();
        // Granted up front so scans and playback skip the permission prompt; the cancel test
        // revokes audio to get one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        h.jsCall();
    }

    private File file(String name) {
        return new File(storage, name);
    }

    /** The MediaStore key of a file, as the mediaStore scan gives it. */
    private String key(String type, String name) {
        Cursor c = app.getContentResolver().query("video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        try {
            while (c.moveToNext()) {
                // Rows match by their _data path; a row with _id 5 for Music/song.mp3 gives
                // ms:audio:5:<storage>/Music/song.mp3.
                if (c.getString(c.getColumnIndexOrThrow("_data")).equals(file(name).getPath())) {
                    return "ms:" + type + ":" + c.getLong(c.getColumnIndexOrThrow("_id")) + ":" + file(name);
                }
            }
        } finally {
            c.close();
        }
        throw new AssertionError(name);
    }

    /** Scans, and gives the ended event with every item found, by file name. */
    private JSONObject scan(String args, Map<String, JSONObject> items) throws Exception {
        // Cleared first so updates from an earlier scan cannot mix into the items.
        h.lines.clear();
        h.value("androidScanMusicStart", args);
        // Updates printed before ended are already among the lines when they are walked below.
        JSONObject ended = h.event("onScanMusicUpdate", "ended");
        for (JSONObject update : h.events("onScanMusicUpdate")) {
            JSONArray files = update.getJSONArray("files");
            for (int i = 0; files != null && i < files.size(); i++) {
                String path = files.getJSONObject(i).getString("path");
                // Keyed by the part after the last slash, so same-named files in two folders keep
                // only the last one seen.
                items.put(path.substring(path.lastIndexOf('/') + 1), files.getJSONObject(i));
            }
        }
        return ended;
    }

    @Test
    public void listFileScansTheStorageWithNameAndAuthorFallbacks() throws Exception {
        Map<String, JSONObject> items = new HashMap<>();
        JSONObject ended = scan("{\"scanMode\":\"listFile\",\"mediaType\":\"audio\"}", items);
        // The three are song.mp3, untitled.mp3 and tone.wav; notes.txt is not audio and the
        // half-second short.wav is left out.
        assertEquals(items.keySet().toString(), 3, items.size());
        assertEquals(3, ended.getIntValue("musicCount"));
        try (Stream<Path> all = Files.walk(storage.toPath())) {
            // skip(1) drops the root; Media's files make 3 folders and 7 files, all counted
            // although only audio is listed.
            Map<Boolean, Long> dirs = all.skip(1).collect(Collectors.partitioningBy(p -> p.toFile().isDirectory(), Collectors.counting()));
            assertEquals((long) dirs.get(true), ended.getLongValue("folderCount"));
            assertEquals((long) dirs.get(false), ended.getLongValue("fileCount"));
        }
        JSONObject song = items.get("song.mp3");
        assertEquals("SongTitle", song.getString("name"));
        assertEquals("SongArtist", song.getString("author"));
        assertEquals(3000, song.getLongValue("duration"), 100);
        JSONObject untitled = items.get("untitled.mp3");
        // With no title tag the name falls back to the file name without extension, and the author
        // to album_artist.
        assertEquals("untitled", untitled.getString("name"));
        assertEquals("AlbumArtist", untitled.getString("author"));
        assertFalse(items.containsKey("short.wav"));
    }

    @Test
    public void mediaStoreScanListsVideosWithARotatedVideosSidesSwapped() throws Exception {
        Map<String, JSONObject> items = new HashMap<>();
        JSONObject ended = scan("{\"scanMode\":\"mediaStore\",\"mediaType\":\"video\"}", items);
        assertEquals(2, ended.getIntValue("musicCount"));
        JSONObject clip = items.get("clip.mp4");
        // A mediaStore scan reports the MediaStore key, not the plain path.
        assertEquals(key("video", "Movies/clip.mp4"), clip.getString("path"));
        assertEquals("clip", clip.getString("name"));
        assertEquals(320, clip.getIntValue("videoW"));
        JSONObject rotated = items.get("rotated.mp4");
        // rotated.mp4 is clip.mp4 tagged rotate=90; the scan reports 270 and swaps 320x240 to 240
        // wide, 320 high.
        assertEquals(270, rotated.getIntValue("videoR"));
        assertEquals(240, rotated.getIntValue("videoW"));
        assertEquals(320, rotated.getIntValue("videoH"));
    }

    @Test
    public void dirFileScansOneFolderWithTheSizeAndDurationFilters() throws Exception {
        Map<String, JSONObject> items = new HashMap<>();
        // minDuration is in ms: at 2500 only the 3 s song.mp3 passes; tone.wav is 2 s and
        // untitled.mp3 lies in a subfolder.
        scan("{\"scanMode\":\"dirFile\",\"dirPath\":\"" + file("Music") + "\",\"minDuration\":2500}", items);
        assertEquals(items.keySet().toString(), 1, items.size());
        assertTrue(items.containsKey("song.mp3"));
        items.clear();
        // minSize is in bytes: tone.wav, 2 s of 16-bit stereo at 22050 Hz, holds 176400 sample
        // bytes, the only file above 100000.
        JSONObject ended = scan("{\"scanMode\":\"dirFile\",\"dirPath\":\"" + file("Music") + "\",\"minSize\":100000}", items);
        assertEquals(items.keySet().toString(), 1, items.size());
        assertTrue(items.containsKey("tone.wav"));
        // Only the four files directly in Music count; the Album subfolder is not entered.
        assertEquals(4, ended.getIntValue("fileCount"));
    }

    @Test
    public void aCancelledScanSendsNoEndedEvent() throws Exception {
        // With audio revoked the start stops at the prompt, so the cancel arrives before the scan
        // runs.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Sent without waiting, as its answer follows the host's reply to the prompt.
        h.send("{\"action\":\"androidScanMusicStart\",\"args\":{\"scanMode\":\"listFile\",\"mediaType\":\"audio\"}}");
        h.value("androidScanMusicCancel", "{}");
        h.send("{\"host\":\"permission\",\"grant\":true}");
        Harness.ok(h.answer("androidScanMusicStart"));
        // A second of device time gives a started scan room to send ended.
        h.host.waitFor(1000);
        for (JSONObject event : h.events("onScanMusicUpdate")) {
            assertFalse(event.toJSONString(), "ended".equals(event.getString("type")));
        }
    }

    private JSONObject thumbnail(String type, String name, int width, int height) throws Exception {
        h.lines.clear();
        h.value("mediaThumbnail", "{\"sid\":\"t\",\"type\":\"" + type + "\",\"saveFolder\":\"thumbs\",\"smallWidth\":" + width
                + ",\"smallHeight\":" + height + ",\"list\":[{\"rd\":\"r\",\"path\":\"" + file(name) + "\"}]}");
        return h.event("onMediaThumbnail", "update");
    }

    @Test
    public void mediaThumbnailOfAnAudioCoverShrinksAndCrops() throws Exception {
        JSONObject cover = thumbnail("audio", "Music/song.mp3", 32, 32);
        // size4 is source width and height, then the thumbnail's: the 64x48 cover is shrunk and
        // cropped to 32x32.
        assertEquals("[64,48,32,32]", cover.getString("size4"));
        assertEquals(cover.getLongValue("len2"), new File(app.getFilesDir(), "thumbs/" + cover.getString("img2")).length());
        assertTrue(new File(app.getFilesDir(), "thumbs/" + cover.getString("img1")).length() > 0);
        // tone.wav has no picture, so the update carries a 401 message instead.
        assertEquals("[401]没有封面图", thumbnail("audio", "Music/tone.wav", 32, 32).getString("msg"));
    }

    @Test
    public void mediaThumbnailOfAVideoFrameIsNotEnlarged() throws Exception {
        assertEquals("[320,240,100,100]", thumbnail("video", "Movies/clip.mp4", 100, 100).getString("size4"));
        // A 400 width would enlarge the 320 frame, so it stays at 320x240.
        assertEquals("[320,240,320,240]", thumbnail("video", "Movies/clip.mp4", 400, 100).getString("size4"));
    }

    private JSONObject status(String type) throws Exception {
        // play advances the device clock, which status events need.
        return h.play(line -> "event".equals(line.getString("kind")) && type.equals(line.getJSONObject("value").getString("type"))
                && "onPlayStatus".equals(line.getJSONObject("value").getString("action"))).getJSONObject("value");
    }

    @Test
    public void playStartWithMediaPlayerSendsProgressPcmAndEnds() throws Exception {
        // Without playImpl, __impl shows MediaPlayer; skey is echoed in status events.
        assertEquals("MediaPlayer", h.value("playStart", "{\"path\":\"" + file("Music/tone.wav") + "\",\"skey\":\"k\",\"reqFilePs\":\"false\"}").getString("__impl"));
        h.await(line -> line.toJSONString().contains("解码完成"));
        // The first value holding pcmB64 also carries tone.wav's 22050 Hz rate and 2000 ms length.
        JSONObject pcm = h.play(line -> line.getJSONObject("value") != null && line.getJSONObject("value").containsKey("pcmB64")).getJSONObject("value");
        assertEquals(22050, pcm.getIntValue("pcmSR"));
        assertEquals(2000, pcm.getIntValue("duration"));
        assertEquals("k", status("ended").getString("skey"));
    }

    @Test
    public void playStartWithExoPlayerIsReadyCapturesPcmAndEnds() throws Exception {
        assertEquals("ExoPlayer", h.value("playStart", "{\"path\":\"" + file("Music/tone.wav") + "\",\"playImpl\":\"ExoPlayer\",\"reqFilePs\":\"false\"}").getString("__impl"));
        // Kept now so its chunk lists and sample rate can be read after playback ends.
        PlayerBridge.PlaySession session = PlayerBridge.currentSession;
        // state: 3 is ExoPlayer's ready state.
        h.play(line -> line.toJSONString().contains("state: 3"));
        status("ended");
        // Every frame of the 2 s stereo tone is captured as mono 16-bit PCM, sent or still pending.
        int captured = 0;
        for (JSONObject event : h.events("onPlayStatus")) {
            if (event.containsKey("pcmB64")) captured += Base64.getDecoder().decode(event.getString("pcmB64")).length;
        }
        for (byte[] chunk : session.pcmChunks) captured += chunk.length;
        for (byte[] chunk : session.pendingChunks) captured += chunk.length;
        // 2 s at 22050 frames a second, 2 bytes each, is 88200 bytes.
        assertEquals(2 * 22050 * 2, captured);
        assertEquals(22050, session.sampleRate);
    }

    private long lastTime() {
        // Newest time event first; -1 when none was printed.
        List<JSONObject> events = h.events("onPlayStatus");
        for (int i = events.size() - 1; i >= 0; i--) {
            if ("time".equals(events.get(i).getString("type"))) return events.get(i).getLongValue("currentTime");
        }
        return -1;
    }

    @Test
    public void playPauseResumeAndSeek() throws Exception {
        h.value("playStart", "{\"path\":\"" + file("Music/tone.wav") + "\",\"reqFilePs\":\"false\"}");
        h.host.waitFor(300);
        h.value("playPause", "{}");
        long paused = lastTime();
        h.host.waitFor(300);
        // While paused the position stays within 10 ms of the last reported time.
        assertEquals(paused, PlayerBridge.currentSession.mediaPlayer.getCurrentPosition(), 10);
        h.value("playResume", "{}");
        h.host.waitFor(200);
        assertTrue(lastTime() > paused);
        h.value("playSeek", "{\"time\":1500}");
        h.host.waitFor(100);
        // After seeking to 1500 ms and 100 ms of play, the reported time is at least 1500.
        assertTrue(lastTime() >= 1500);
    }

    @Test
    public void anAudioFocusLossPausesAndItsRegainResumes() throws Exception {
        h.value("playStart", "{\"path\":\"" + file("Music/tone.wav") + "\",\"reqFilePs\":\"false\"}");
        h.host.waitFor(200);
        // -2 is Android's AUDIOFOCUS_LOSS_TRANSIENT; the plugin suspends at errLevel 0 and marks
        // the session paused.
        h.send("{\"host\":\"audioFocus\",\"change\":-2}");
        assertEquals(0, status("playSuspend").getIntValue("errLevel"));
        assertTrue(PlayerBridge.currentSession.paused);
        // 1 is AUDIOFOCUS_GAIN, which resumes.
        h.send("{\"host\":\"audioFocus\",\"change\":1}");
        status("playResumed");
        assertFalse(PlayerBridge.currentSession.paused);
    }

    @Test
    public void playPath2UrlCheckOfAMissingFileAndOfAMediaStoreKey() throws Exception {
        JSONObject missing = h.value("playPath2UrlCheck", "{\"path\":\"" + file("none.mp3") + "\",\"reqFilePs\":\"false\"}");
        // A missing file answers without error, as errLevel 2 and type fileNotExists.
        assertEquals(2, missing.getIntValue("errLevel"));
        assertEquals("fileNotExists", missing.getString("type"));
        String key = key("audio", "Music/song.mp3");
        JSONObject found = h.value("playPath2UrlCheck", "{\"path\":\"" + key + "\",\"reqFilePs\":\"false\"}");
        assertEquals(0, found.getIntValue("errLevel"));
        // The URL is the content URI that MediaUtils.parseMediaRef gives for the key.
        assertEquals(MediaUtils.parseMediaRef(key).toUri().toString(), found.getString("url"));
    }

    @Test
    public void systemShareFileCopiesAMediaStoreItem() throws Exception {
        JSONObject shared = h.value("systemShareFile", "{\"sid\":\"s\",\"type\":\"audio\",\"fileMode\":\"copy\",\"fileName\":\"ms.mp3\",\"path\":\""
                + key("audio", "Music/song.mp3") + "\"}");
        // Copy mode writes fileName into the cache's systemShare folder, shared through the
        // provider's systemShare root.
        assertEquals("content://cn.melvotro.app.mipfileprovider/systemShare/ms.mp3", shared.getString("shareUri"));
        assertEquals(file("Music/song.mp3").length(), new File(app.getCacheDir(), "systemShare/ms.mp3").length());
    }

    @Test
    public void importSystemOpenFileCopiesAMediaStoreUriUnderItsSha1() throws Exception {
        File song = file("Music/song.mp3");
        String uri = MediaUtils.parseMediaRef(key("audio", "Music/song.mp3")).toUri().toString();
        JSONObject imported = h.value("importSystemOpenFile", "{\"sid\":\"i\",\"saveFolder\":\"imports\",\"saveMode\":\"copyUri\",\"item\":{\"uri\":\""
                + uri + "\",\"absPath\":\"" + song + "\",\"size\":" + song.length() + "}}");
        // The copy is named by the hex SHA-1 of the song's bytes plus its extension.
        String sha1 = MediaUtils.toHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(song.toPath())));
        assertTrue(imported.getBooleanValue("copyFile"));
        assertEquals("imports/" + sha1 + ".mp3", imported.getJSONObject("file").getString("path"));
        // The name comes from the title tag.
        assertEquals("SongTitle", imported.getJSONObject("file").getString("name"));
        assertEquals(song.length(), new File(app.getFilesDir(), "imports/" + sha1 + ".mp3").length());
    }
}
