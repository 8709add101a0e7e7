package com.melvotro.nativeplugin;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import uniapp.HostExample;

/** Drives the plugin and the UTS modules through the host example and keeps what it prints. */
final class Harness {
    final HostExample host;
    final List<JSONObject> lines = new CopyOnWriteArrayList<>();

    Harness(File storage) {
        // The plugin's statics outlive a test inside Robolectric's sandbox; each test starts afresh.
        MelvoTroNativePlugin.jsCallOrNull = null;
        MelvoTroNativePlugin.CurrentRNS = null;
        PluginCore.PluginApi.audioGranted = false;
        PluginCore.PluginApi.videoGranted = false;
        PluginCore.PluginApi.mediaSession = null;
        PlayerBridge.handler = null;
        PlayerBridge.currentSession = null;
        ReflectionHelpers.setStaticField(PlayerBridge.class, "audioFocusGranted", false);
        // FileProvider keeps each authority's roots, and each test has other app folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        host = HostExample.start(storage);
        host.out = line -> lines.add(JSON.parseObject(line));
    }

    /** Sends a line as the host reads it: a request, a module call or a host action. */
    void send(String json) throws Exception {
        host.handle(JSON.parseObject(json));
    }

    /** Calls the action and returns its answer ({isError, value | message}). */
    JSONObject request(String action, String args) throws Exception {
        send("{\"action\":\"" + action + "\",\"args\":" + args + "}");
        return answer(action);
    }

    /** Waits for the next answer to that action and takes it from the lines. */
    JSONObject answer(String action) throws Exception {
        JSONObject line = await(l -> "answer".equals(l.getString("kind")) && action.equals(l.getString("name")));
        lines.remove(line);
        return line.getJSONObject("value");
    }

    /** The answer's value; a failed answer fails the test. */
    static JSONObject ok(JSONObject answer) {
        if (answer.getBooleanValue("isError")) throw new AssertionError(answer.toJSONString());
        return answer.getJSONObject("value");
    }

    JSONObject value(String action, String args) throws Exception {
        return ok(request(action, args));
    }

    /** Registers the event callback, as the page does first. */
    void jsCall() throws Exception {
        send("{\"action\":\"jsCall\"}");
    }

    List<JSONObject> events(String action) {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject line : lines) {
            if ("event".equals(line.getString("kind")) && action.equals(line.getJSONObject("value").getString("action"))) {
                events.add(line.getJSONObject("value"));
            }
        }
        return events;
    }

    /** The first event of that action and type, waiting up to 20 s of real time. */
    JSONObject event(String action, String type) throws Exception {
        return await(line -> "event".equals(line.getString("kind"))
                && action.equals(line.getJSONObject("value").getString("action"))
                && (type == null || type.equals(line.getJSONObject("value").getString("type")))).getJSONObject("value");
    }

    /** Callbacks of a UTS function, by name such as "executeCommand.success". */
    JSONObject callback(String name) throws Exception {
        return await(line -> "callback".equals(line.getString("kind")) && name.equals(line.getString("name")));
    }

    JSONObject await(Predicate<JSONObject> match) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            for (JSONObject line : lines) {
                if (match.test(line)) return line;
            }
            host.idle();
            Thread.sleep(5);
        }
        throw new AssertionError("nothing matched in " + lines);
    }

    /** Lets the clock move on in 10 ms steps until a line matches, 15 s of device time at most. */
    JSONObject play(Predicate<JSONObject> match) throws Exception {
        for (int i = 0; i < 1500; i++) {
            for (JSONObject line : lines) {
                if (match.test(line)) return line;
            }
            host.waitFor(10);
        }
        throw new AssertionError("nothing matched in " + lines);
    }
}
