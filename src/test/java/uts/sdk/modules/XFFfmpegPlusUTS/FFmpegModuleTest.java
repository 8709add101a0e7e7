/*
 * Runs the XFFfmpegPlusUTS module's ByJs functions on real ffmpeg output and checks the callbacks
 * they fire. options() fills each UTSCallback field of an options object with a recorder that
 * stores the field's name and the JSON of its argument in calls. await() then polls calls for a
 * name, and awaitEnd() also requires exactly one complete. The tone() and duration() helpers use
 * the module's synchronous functions to make input files and to measure results.
 */
package uts.sdk.modules.XFFfmpegPlusUTS;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uts.UTSCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uniapp.HostExample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The XFFfmpegPlusUTS module through its ...ByJs functions, on media made with ffmpeg. */
public class FFmpegModuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A copy-on-write list, because callbacks arrive from the module's threads while await
     * iterates over it. Each entry holds the callback field's name and its argument as JSON text.
     */
    private final List<String[]> calls = new CopyOnWriteArrayList<>();

    /** An options object whose callbacks record what they receive under their own name. */
    private <T> T options(T options, Object... fields) throws Exception {
        // Walks every class up to Object, so inherited callback fields such as success, fail,
        // complete or log are also recorded under their own names.
        for (Class<?> c = options.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == UTSCallback.class) {
                    field.setAccessible(true);
                    field.set(options, new UTSCallback() {
                        @Override
                        public void invoke(Object... args) {
                            calls.add(new String[]{field.getName(), String.valueOf(HostExample.toJson(args[0]))});
                        }
                    });
                }
            }
        }
        // The rest of the arguments are name and value pairs. Each name is looked up only among
        // the fields declared by the object's own class, and the pairs are set after the
        // recorders.
        for (int i = 0; i < fields.length; i += 2) {
            Field field = options.getClass().getDeclaredField((String) fields[i]);
            field.setAccessible(true);
            field.set(options, fields[i + 1]);
        }
        return options;
    }

    private JSONObject await(String name) throws Exception {
        // Polls every 10 ms for up to 20 s and returns the earliest recorded call with that name,
        // so a repeated callback such as log yields its first argument.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (String[] call : calls) {
                if (call[0].equals(name)) return JSONObject.parseObject(call[1]);
            }
        }
        throw new AssertionError("no " + name + " in " + calls.size() + " calls");
    }

    /** Waits for the callback that ends a job; complete then follows it, once. */
    private JSONObject awaitEnd(String name) throws Exception {
        JSONObject end = await(name);
        await("complete");
        // complete must have been recorded exactly once by the time the ending callback and
        // complete have both arrived.
        assertEquals(1, calls.stream().filter(call -> call[0].equals("complete")).count());
        return end;
    }

    private File tone(String name, double seconds) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The output path is quoted, so a path with spaces stays one argument; code 0 is the
        // success the helper requires.
        JSONObject result = (JSONObject) HostExample.toJson(IndexKt.executeCommandSyncByJs(
                "-y -v error -f lavfi -i sine=duration=" + seconds + " '" + file + "'"));
        assertEquals(0, result.getIntValue("code"));
        return file;
    }

    private static double duration(File file) {
        return Double.parseDouble(((JSONObject) HostExample.toJson(IndexKt.getMediaFileInfoSyncByJs(file.getPath()))).getString("duration"));
    }

    @Test
    public void executeCommandSucceedsWithLogAndStatistics() throws Exception {
        File out = new File(tmp.getRoot(), "with space.mp3");
        IndexKt.executeCommandByJs(options(new CommandOptionsJSONObject(), "cmd", "-y -f lavfi -i sine=duration=1 \"" + out + "\""));
        awaitEnd("success");
        JSONObject log = await("log");
        assertTrue(log.getLongValue("sessionId") > 0);
        assertEquals(32, log.getIntValue("level"));
        for (String[] call : calls) {
            // With a 1-second tone, a statistics time above 900 shows that statistics kept coming
            // almost up to the end of encoding.
            if (call[0].equals("statistics") && JSONObject.parseObject(call[1]).getDoubleValue("time") > 900) return;
        }
        throw new AssertionError("no statistics up to the end");
    }

    @Test
    public void executeCommandSyncAnswersTheReturnCode() throws Exception {
        assertTrue(tone("sync.mp3", 0.5).length() > 0);
    }

    @Test
    public void stopCommandCancelsARunningCommand() throws Exception {
        // -re reads the 30-second source at its own rate, so the command is still running when the
        // first log's sessionId is used to stop it.
        IndexKt.executeCommandByJs(options(new CommandOptionsJSONObject(), "cmd", "-y -re -f lavfi -i sine=duration=30 " + tmp.getRoot() + "/long.mp3"));
        long sessionId = await("log").getLongValue("sessionId");
        IndexKt.stopCommandByJs(options(new StopCommandOptionsJSONObject(), "sessionId", sessionId));
        await("cancel");
        // A cancelled command must report cancel and never fail.
        assertEquals(0, calls.stream().filter(call -> call[0].equals("fail")).count());
    }

    @Test
    public void audioMergeJoinsTwoFiles() throws Exception {
        File target = new File(tmp.getRoot(), "merged.mp3");
        IndexKt.audioMergeByJs(options(new AudioMergeOptionsJSONObject(), "onePath", tone("one.mp3", 1).getPath(),
                "twoPath", tone("two.mp3", 2).getPath(), "targetPath", target.getPath()));
        awaitEnd("success");
        // Merging tones of 1 s and 2 s must give about 3 s, within 0.2 s.
        assertEquals(3.0, duration(target), 0.2);
    }

    @Test
    public void videoMergeMuxesVideoAndAudio() throws Exception {
        File video = new File(tmp.getRoot(), "video.mp4");
        IndexKt.executeCommandSyncByJs("-y -v error -f lavfi -i testsrc=size=160x120:duration=1:rate=10 -pix_fmt yuv420p " + video);
        File target = new File(tmp.getRoot(), "muxed.mp4");
        IndexKt.videoMergeByJs(options(new VideoMergeOptionsJSONObject(), "videoPath", video.getPath(),
                "audioPath", tone("audio.mp3", 1).getPath(), "targetPath", target.getPath()));
        awaitEnd("success");
        // Clearing the list leaves only the ffprobe run's calls. With csv=p=0 it logs one
        // codec_type per stream, so a muxed file with one video and one audio stream gives exactly
        // 2 matching logs.
        calls.clear();
        IndexKt.executeFFprobeCommandByJs(options(new CommandOptionsJSONObject(), "cmd",
                "-v error -show_entries stream=codec_type -of csv=p=0 " + target));
        await("success");
        assertEquals(2, calls.stream().filter(call -> call[0].equals("log") && (call[1].contains("\"video\"") || call[1].contains("\"audio\""))).count());
    }

    @Test
    public void getMediaFileInfoGivesTheFormat() throws Exception {
        File file = tone("info.mp3", 1);
        IndexKt.getMediaFileInfoByJs(options(new FileOptionsJSONObject(), "path", file.getPath()));
        JSONObject info = await("success");
        assertEquals(file.getPath(), info.getString("filename"));
        assertEquals("mp3", info.getString("format"));
        // The reported size must equal the file's length on disk.
        assertEquals(file.length(), info.getLongValue("size"));
        assertTrue(info.getDoubleValue("bitrate") > 0);
    }

    @Test
    public void getMediaFileInfoSyncGivesTheDuration() throws Exception {
        assertEquals(1.5, duration(tone("sync-info.mp3", 1.5)), 0.1);
    }

    @Test
    public void executeFFprobeCommandLogsItsOutput() throws Exception {
        File file = tone("probe.mp3", 1);
        IndexKt.executeFFprobeCommandByJs(options(new CommandOptionsJSONObject(), "cmd", "-v error -show_entries format=format_name -of csv=p=0 " + file));
        awaitEnd("success");
        // The first log line is ffprobe's output, the bare format name.
        assertEquals("mp3", await("log").getString("message"));
    }

    @Test
    public void aFailingCommandReportsFailWithItsCode() throws Exception {
        IndexKt.executeCommandByJs(options(new CommandOptionsJSONObject(), "cmd", "-i " + tmp.getRoot() + "/missing.mp3 out.mp3"));
        // A missing input makes the command fail with code 1. The log line that mentions "No such
        // file" must carry level 16.
        assertEquals(1, await("fail").getIntValue("code"));
        assertEquals(16, calls.stream().filter(call -> call[0].equals("log")).map(call -> JSONObject.parseObject(call[1]))
                .filter(log -> log.getString("message").contains("No such file")).findFirst().get().getIntValue("level"));
    }

    @Test
    public void getMediaFileInfoOnAFileThatIsNotMediaReportsItsErrMsg() throws Exception {
        File text = tmp.newFile("notes.txt");
        java.nio.file.Files.write(text.toPath(), "plain text".getBytes());
        IndexKt.getMediaFileInfoByJs(options(new FileOptionsJSONObject(), "path", text.getPath()));
        // A plain text file cannot be probed, so fail carries this errMsg.
        assertEquals("failed to get media information", await("fail").getString("errMsg"));
    }
}
