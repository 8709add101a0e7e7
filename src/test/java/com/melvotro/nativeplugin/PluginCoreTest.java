/*
 * Checks the plugin's general actions through a fresh Harness per test: app info, log forwarding
 * to jsCall, storage permission, file actions inside the app's files folder, the notification
 * service, media buttons, files sent by other apps, and sharing. Where an action waits on the
 * host, for a permission prompt or service creation, the test sends it, then sends the host reply,
 * and only then takes the answer. setUp grants no permission and registers no jsCall, so each test
 * adds only what it checks.
 */
package com.melvotro.nativeplugin;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMetadataRetrieverShadow.class, DeviceMediaExtractorShadow.class})
public class PluginCoreTest {
    private Harness h;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The shared media folder is still passed, as some tests send its song.mp3.
        h = new Harness(Media.storage());
        app = RuntimeEnvironment.getApplication();
    }

    // Relative plugin paths resolve into this folder, as resolvePath shows.
    private File files(String name) {
        return new File(app.getFilesDir(), name);
    }

    @Test
    public void jsCallForwardsLogsAfterTheAppInfoAndAnUnknownActionAnswersAnError() throws Exception {
        // Registering jsCall first is what lets log lines reach the harness as onLog events.
        h.jsCall();
        // The unknown action answers an error and also logs it through jsCall.
        JSONObject answer = h.request("nope", "{}");
        assertTrue(answer.getBooleanValue("isError"));
        assertEquals("request.nope不存在", answer.getString("message"));
        List<JSONObject> logs = h.events("onLog");
        // The first log after registering is the PluginInfo entry with the manifest version.
        assertEquals("PluginInfo", logs.get(0).getString("tag"));
        assertTrue(logs.get(0).getString("message").contains("\"PackageVersion\":\"2.6.1\""));
        // The second is the error, with the same message as the answer.
        assertTrue(logs.get(1).getBooleanValue("isError"));
        assertEquals("request.nope不存在", logs.get(1).getString("message"));
    }

    @Test
    public void getInfoGivesTheManifestsPackageAndVersion() throws Exception {
        JSONObject info = h.value("getInfo", "{}");
        assertEquals("cn.melvotro.app", info.getString("PackageName"));
        assertEquals("2.6.1", info.getString("PackageVersion"));
        // 34 is the target level and 35 the level the test runtime reports.
        assertEquals(34, info.getIntValue("TargetSDK_INT"));
        assertEquals(35, info.getIntValue("SDK_INT"));
    }

    @Test
    public void getText1AnswersItsText() throws Exception {
        // getText1 echoes its text in the answer.
        assertEquals("one", h.value("getText1", "{\"text\":\"one\"}").getString("text"));
    }

    @Test
    public void getText2AnswersItsTextFromATask() throws Exception {
        assertEquals("two", h.value("getText2", "{\"text\":\"two\"}").getString("text"));
    }

    @Test
    public void debugInfoShowsTheRuntimeState() throws Exception {
        // Registering the listener first makes mediaButtonListening true; Harness has reset the
        // granted flags and no service runs.
        h.value("mediaButtonEventAddListener", "{}");
        JSONObject info = h.value("debugInfo", "{}");
        assertEquals(35, info.getIntValue("SDK_INT"));
        assertTrue(info.getBooleanValue("mediaButtonListening"));
        assertFalse(info.getBooleanValue("notifyService"));
        assertFalse(info.getBooleanValue("audioGranted"));
    }

    @Test
    public void storagePermissionAlreadyGrantedAnswersAtOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Already granted, the answer comes at once and sets audioGranted.
        assertTrue(h.value("androidStoragePermission", "{\"audio\":true}").getBooleanValue("granted"));
        assertTrue(PluginCore.PluginApi.audioGranted);
        // No permission was requested of the activity.
        assertNull(shadowOf(h.host.activity).getLastRequestedPermission());
    }

    @Test
    public void storagePermissionPromptedThenGranted() throws Exception {
        // Sent without waiting: the answer comes only after the host replies to the prompt.
        h.send("{\"action\":\"androidStoragePermission\",\"args\":{\"video\":true}}");
        // video:true asks for READ_MEDIA_VIDEO.
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, shadowOf(h.host.activity).getLastRequestedPermission().requestedPermissions[0]);
        h.send("{\"host\":\"permission\",\"grant\":true}");
        // The host's grant completes the request, which then answers granted and sets
        // videoGranted.
        assertTrue(Harness.ok(h.answer("androidStoragePermission")).getBooleanValue("granted"));
        assertTrue(PluginCore.PluginApi.videoGranted);
    }

    @Test
    public void storagePermissionDenied() throws Exception {
        h.send("{\"action\":\"androidStoragePermission\",\"args\":{\"audio\":true}}");
        h.send("{\"host\":\"permission\",\"grant\":false}");
        // A refusal is still a successful answer, with granted false.
        assertFalse(Harness.ok(h.answer("androidStoragePermission")).getBooleanValue("granted"));
        // audioGranted stays false after refusal.
        assertFalse(PluginCore.PluginApi.audioGranted);
    }

    @Test
    public void resolvePathFormsAndAnEmptyPath() throws Exception {
        assertEquals(files("a/b.txt").getAbsolutePath(), h.value("resolvePath", "{\"path\":\"a/b.txt\"}").getString("path"));
        assertEquals(new File(app.getCacheDir(), "x").getAbsolutePath(), h.value("resolvePath", "{\"path\":\"cache://x\"}").getString("path"));
        assertEquals("/abs/y", h.value("resolvePath", "{\"path\":\"/abs/y\"}").getString("path"));
        assertTrue(h.request("resolvePath", "{\"path\":\"\"}").getBooleanValue("isError"));
    }

    @Test
    public void listPathListsAFolder() throws Exception {
        // writeFile creates the list folder, giving one file beside the sub folder.
        h.value("writeFile", "{\"path\":\"list/a.txt\",\"data\":\"abc\"}");
        files("list/sub").mkdirs();
        JSONObject list = h.value("listPath", "{\"path\":\"list\"}");
        assertEquals(2, list.getJSONArray("list").size());
        for (Object item : list.getJSONArray("list")) {
            JSONObject entry = (JSONObject) item;
            // isDir is true only for sub.
            assertEquals("sub".equals(entry.getString("name")), entry.getBooleanValue("isDir"));
        }
    }

    @Test
    public void writeFileThenReadFileAsTextAndBase64() throws Exception {
        // Missing parent folders are created.
        h.value("writeFile", "{\"path\":\"deep/dir/t.txt\",\"data\":\"hello\"}");
        // append adds the base64-decoded bytes after the existing text, making hello world.
        h.value("writeFile", "{\"path\":\"deep/dir/t.txt\",\"data\":\"IHdvcmxk\",\"type\":\"base64\",\"append\":true}");
        assertEquals("hello world", h.value("readFile", "{\"path\":\"deep/dir/t.txt\"}").getString("data"));
        // type base64 returns the whole file encoded.
        assertEquals("aGVsbG8gd29ybGQ=", h.value("readFile", "{\"path\":\"deep/dir/t.txt\",\"type\":\"base64\"}").getString("data"));
    }

    @Test
    public void copyFileCopies() throws Exception {
        h.value("writeFile", "{\"path\":\"c.txt\",\"data\":\"copy me\"}");
        h.value("copyFile", "{\"from\":\"c.txt\",\"to\":\"copies/c.txt\"}");
        assertEquals("copy me", new String(Files.readAllBytes(files("copies/c.txt").toPath())));
        // copyFile keeps the source.
        assertTrue(files("c.txt").exists());
    }

    @Test
    public void moveFileMoves() throws Exception {
        h.value("writeFile", "{\"path\":\"m.txt\",\"data\":\"move me\"}");
        h.value("moveFile", "{\"from\":\"m.txt\",\"to\":\"moved/m.txt\"}");
        assertEquals("move me", new String(Files.readAllBytes(files("moved/m.txt").toPath())));
        // moveFile removes the source.
        assertFalse(files("m.txt").exists());
    }

    @Test
    public void deleteFileDeletesAFolderTree() throws Exception {
        h.value("writeFile", "{\"path\":\"gone/inner/x.txt\",\"data\":\"x\"}");
        // deleteFile removes a folder with everything in it.
        h.value("deleteFile", "{\"path\":\"gone\"}");
        assertFalse(files("gone").exists());
    }

    @Test
    public void fileSHA1GivesTheHexDigest() throws Exception {
        h.value("writeFile", "{\"path\":\"h.txt\",\"data\":\"hello\"}");
        // The 40-digit hex SHA-1 of the five bytes hello.
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", h.value("fileSHA1", "{\"path\":\"h.txt\"}").getString("sha1"));
    }

    @Test
    public void aMissingFileAnswersAnError() throws Exception {
        JSONObject answer = h.request("readFile", "{\"path\":\"missing.txt\"}");
        assertTrue(answer.getBooleanValue("isError"));
        // A missing file is an error answer whose message begins with the file-missing text.
        assertTrue(answer.getString("message").startsWith("文件不存在"));
    }

    @Test
    public void notifyServiceStartsInTheForegroundAndCloses() throws Exception {
        h.send("{\"action\":\"androidNotifyService\",\"args\":{\"title\":\"Rec\",\"content\":\"running\"}}");
        // The answer comes after the host creates the service.
        h.send("{\"host\":\"createService\"}");
        Harness.ok(h.answer("androidNotifyService"));
        MelvoTroNativePlugin.RecNotifyService rns = MelvoTroNativePlugin.CurrentRNS;
        // The service runs in the foreground with a notification titled by the request's title.
        assertTrue(rns.isForeground);
        assertEquals("Rec", shadowOf(shadowOf(rns).getLastForegroundNotification()).getContentTitle());
        // close:true leaves CurrentRNS null.
        h.value("androidNotifyService", "{\"close\":true}");
        assertNull(MelvoTroNativePlugin.CurrentRNS);
    }

    @Test
    public void aMediaButtonReachesJsCall() throws Exception {
        h.jsCall();
        h.value("mediaButtonEventAddListener", "{}");
        // Key code 85 is Android's KEYCODE_MEDIA_PLAY_PAUSE.
        h.send("{\"host\":\"mediaButton\",\"keyCode\":85}");
        JSONObject down = h.event("onMediaButton", null);
        assertEquals(85, down.getIntValue("keyCode"));
        // The key-down reaches jsCall as an onMediaButton event.
        assertTrue(down.getBooleanValue("isDown"));
        h.value("mediaButtonEventRemoveListener", "{}");
        // Removing the listener leaves mediaSession null.
        assertNull(PluginCore.PluginApi.mediaSession);
    }

    @Test
    public void getSystemOpenFilesGivesWhatAnotherAppSent() throws Exception {
        h.jsCall();
        File song = new File(Media.storage(), "Music/song.mp3");
        // Acts as another app sending one file URI with ACTION_SEND.
        h.send("{\"host\":\"open\",\"intent\":\"android.intent.action.SEND\",\"type\":\"audio/*\",\"uris\":[\"file://" + song + "\"]}");
        // The plugin emits one onSystemOpenFiles event and launches io.dcloud.PandoraEntry.
        assertEquals(1, h.events("onSystemOpenFiles").size());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals("io.dcloud.PandoraEntry", launched.getComponent().getClassName());
        JSONObject state = h.value("getSystemOpenFiles", "{}");
        assertEquals(Intent.ACTION_SEND, state.getString("android_intentAction"));
        JSONObject item = state.getJSONArray("items").getJSONObject(0);
        // A file URI reports its absolute path and byte size.
        assertEquals(song.getAbsolutePath(), item.getString("absPath"));
        assertEquals(song.length(), item.getLongValue("size"));
        // A second read returns no items, so reading takes them.
        assertEquals(0, h.value("getSystemOpenFiles", "{}").getJSONArray("items").size());
    }

    @Test
    public void importSystemOpenFileOfAFileUriReadsItInPlace() throws Exception {
        File song = new File(Media.storage(), "Music/song.mp3");
        h.send("{\"action\":\"importSystemOpenFile\",\"args\":{\"sid\":\"i\",\"saveFolder\":\"imports\",\"item\":{\"uri\":\"file://"
                + song + "\",\"absPath\":\"" + song + "\",\"size\":" + song.length() + "}}}");
        // The request waits on a permission prompt, which the host grants.
        h.send("{\"host\":\"permission\",\"grant\":true}");
        JSONObject imported = Harness.ok(h.answer("importSystemOpenFile"));
        // A file URI is read in place: nothing is copied and the path stays absolute.
        assertFalse(imported.getBooleanValue("copyFile"));
        assertEquals(song.getAbsolutePath(), imported.getJSONObject("file").getString("path"));
        // The name comes from the song's title tag.
        assertEquals("SongTitle", imported.getJSONObject("file").getString("name"));
    }

    @Test
    public void systemShareFileCopiesAPlainPathAndOpensTheChooser() throws Exception {
        File song = new File(Media.storage(), "Music/song.mp3");
        JSONObject shared = h.value("systemShareFile", "{\"sid\":\"s\",\"type\":\"audio\",\"fileMode\":\"copy\",\"fileName\":\"shared.mp3\",\"path\":\"" + song + "\"}");
        // Copy mode shares a copy in the cache's systemShare folder through the provider's
        // systemShare root.
        assertEquals("content://cn.melvotro.app.mipfileprovider/systemShare/shared.mp3", shared.getString("shareUri"));
        assertEquals(song.length(), new File(app.getCacheDir(), "systemShare/shared.mp3").length());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // A chooser is started, wrapping a send intent whose stream is the share URI.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(shared.getString("shareUri"), String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void systemShareFileSharesAFilesFolderFileInPlace() throws Exception {
        h.value("writeFile", "{\"path\":\"rec/take1.mp3\",\"data\":\"abc\"}");
        JSONObject shared = h.value("systemShareFile", "{\"sid\":\"s\",\"type\":\"audio\",\"fileMode\":\"direct\",\"fileName\":\"take1.mp3\",\"path\":\"rec/take1.mp3\"}");
        // Direct mode shares a file in the files folder in place, through the provider's files
        // root.
        assertEquals("content://cn.melvotro.app.mipfileprovider/files/rec/take1.mp3", shared.getString("shareUri"));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The send intent inside the chooser streams the same URI.
        assertEquals(shared.getString("shareUri"), String.valueOf(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }
}
