package com.seldatia.http;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;

import devicestub.DeviceMedia;
import io.dcloud.PandoraEntry;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import uniapp.HostExample;
import uts.sdk.modules.seldatiaHttp.IndexKt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The seldatiaHttp module through its ...ByJs functions, and its server's answers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SeldatiaHttpTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Each answer's first argument, converted to JSON, in arrival order: index 0 is start's answer
     * and index 1 is the next call's.
     */
    private final List<JSONObject> results = new ArrayList<>();
    private final UTSCallback callback = new UTSCallback() {
        @Override
        public void invoke(Object... args) {
            results.add((JSONObject) HostExample.toJson(args[0]));
        }
    };

    @Before
    public void setUp() {
        // setup() drives a PandoraEntry through Robolectric's create, start and resume before it
        // becomes the module's current activity.
        UTSAndroid.INSTANCE.setCurrent(Robolectric.buildActivity(PandoraEntry.class).setup().get());
    }

    @After
    public void tearDown() {
        // Stops whatever server a test left running; its answer is appended to results after the
        // test's assertions have run.
        IndexKt.stopByJs(callback);
    }

    private int start() {
        IndexKt.startByJs(callback);
        return IndexKt.getListeningPortByJs();
    }

    private static HttpURLConnection get(int port, String path) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
    }

    @Test
    public void startAnswersTheUrlOfTheSystemChosenPort() {
        int port = start();
        assertEquals("0", results.get(0).getString("code"));
        assertTrue(results.get(0).getString("data").endsWith(":" + port));
        assertTrue(port > 0);
        assertTrue(IndexKt.isRunningByJs());
    }

    @Test
    public void startWithPortListensThereAndFailsOnABusyPort() throws Exception {
        // Binding port 0 and closing the socket again yields a port the system reports as free,
        // which the module is then asked to use.
        int free;
        try (ServerSocket probe = new ServerSocket(0)) {
            free = probe.getLocalPort();
        }
        IndexKt.startWithPortByJs(free, callback);
        assertEquals(Integer.valueOf(free), IndexKt.getListeningPortByJs());
        // busy stays bound while the second start runs, so that start has to fail. It must answer
        // code "1" and leave isRunningByJs false, which means the first server is not left running
        // either.
        try (ServerSocket busy = new ServerSocket(0)) {
            IndexKt.startWithPortByJs(busy.getLocalPort(), callback);
        }
        assertEquals("1", results.get(1).getString("code"));
        assertFalse(IndexKt.isRunningByJs());
    }

    @Test
    public void stopEndsTheServer() {
        start();
        IndexKt.stopByJs(callback);
        // The stop answer is the second result, after start's; afterwards the port reads as null
        // rather than the old value.
        assertEquals("停止服务成功", results.get(1).getString("desc"));
        assertFalse(IndexKt.isRunningByJs());
        assertNull(IndexKt.getListeningPortByJs());
    }

    @Test
    public void getDeviceIpIsAnIpv4AddressOtherThanLoopback() {
        String ip = IndexKt.getDeviceIpByJs();
        // Rejects loopback addresses, which start with "127.", and any address containing a colon,
        // which rules out IPv6.
        assertFalse(ip.startsWith("127.") || ip.contains(":"));
    }

    @Test
    public void getOfAWholeFileAndOfAByteRange() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "data.bin");
        Files.write(file.toPath(), "0123456789".getBytes());
        int port = start();
        // The URL path is the file's absolute path itself. The name in args becomes the download
        // name, percent-encoded in filename*, so "a b.bin" is sent as a%20b.bin and not with a
        // plus sign.
        HttpURLConnection whole = get(port, file.getAbsolutePath() + "?args=" + URLEncoder.encode("{\"name\":\"a b.bin\"}", "utf-8"));
        assertEquals(200, whole.getResponseCode());
        assertEquals("attachment;filename*=UTF-8''a%20b.bin", whole.getHeaderField("Content-Disposition"));
        assertArrayEquals("0123456789".getBytes(), whole.getInputStream().readAllBytes());
        HttpURLConnection range = get(port, file.getAbsolutePath());
        // Range bounds are inclusive, so bytes 2 to 5 are 4 bytes, "2345", and Content-Range names
        // the file's full length of 10.
        range.setRequestProperty("Range", "bytes=2-5");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 2-5/10", range.getHeaderField("Content-Range"));
        assertArrayEquals("2345".getBytes(), range.getInputStream().readAllBytes());
    }

    @Test
    public void getOfAMissingFileAFileOutsideTheAppsFoldersAndANonGet() throws Exception {
        int port = start();
        // A path under the app's files folder that does not exist gives 404. An existing file in
        // the temporary folder gives 403 because it lies outside the app's folders. DELETE gives
        // 405 whatever the path.
        assertEquals(404, get(port, RuntimeEnvironment.getApplication().getFilesDir() + "/no/such/file").getResponseCode());
        assertEquals(403, get(port, tmp.newFile("outside.txt").getAbsolutePath()).getResponseCode());
        HttpURLConnection delete = get(port, "/no/such/file");
        delete.setRequestMethod("DELETE");
        assertEquals(405, delete.getResponseCode());
    }

    @Test
    public void getOfAContentUri() throws Exception {
        File storage = tmp.newFolder("storage");
        Files.write(new File(storage, "song.mp3").toPath(), "not really mp3".getBytes());
        // Makes storage the device's external storage with a MediaStore provider over it, so the
        // audio query below finds song.mp3 as a row.
        DeviceMedia.install(storage);
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        row.moveToFirst();
        // The content URI is the audio collection's URI with the row's _id appended, as the media
        // library would hand it out.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow("_id")));
        row.close();
        int port = start();
        String args = URLEncoder.encode("{\"uri\":\"" + uri + "\",\"ext\":\"mp3\"}", "utf-8");
        // The uri in args is served with its bytes unchanged, even though they are not real mp3
        // data.
        HttpURLConnection conn = get(port, "/content_uri/?args=" + args);
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            assertArrayEquals("not really mp3".getBytes(), in.readAllBytes());
        }
        // Only the media library's items are served, not another provider's.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt").toPath(), "notes".getBytes());
        // A content URI with another provider's authority gets 403, even though notes.txt was just
        // written to the files folder.
        args = URLEncoder.encode("{\"uri\":\"content://cn.melvotro.app.mipfileprovider/files/notes.txt\"}", "utf-8");
        assertEquals(403, get(port, "/content_uri/?args=" + args).getResponseCode());
    }
}
