// The start: a uni-app host example under Robolectric. It plays uni-app's part and no more: its
// main screen is the context of the plugin and of the UTS modules, it creates
// MelvoTroNativePlugin as uni-app does and reads JSON lines from standard input:
//   {"action": A, "args": {...}}                        calls MelvoTroNativePlugin.request
//   {"module": M, "fn": F, "args": [...]}               calls the UTS module M's FByJs function
//   {"host": "wait", "ms": N}                           lets N ms pass (looper and clock)
//   {"host": "permission", "grant": true|false}         answers the last permission prompt
//   {"host": "open", "intent": "android.intent.action.SEND", "type": "audio/*", "uris": [...]}
//                                                       another app opens or sends files to this app
//   {"host": "audioFocus", "change": -2}                an audio focus change
//   {"host": "mediaButton", "keyCode": 85}              a media button press (down and up)
//   {"host": "createService"}                           the system creates a service the code started
// Every answer, event and UTS callback is printed as one JSON line. The system property
// device.storage names the folder that is the device's storage.
package uniapp;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melvotro.nativeplugin.MelvoTroNativePlugin;
import com.melvotro.nativeplugin.PluginCore;
import com.melvotro.nativeplugin.SystemOpenFilesActivity;

import devicestub.DeviceMedia;
import devicestub.DeviceMediaExtractorShadow;
import devicestub.DeviceMetadataRetrieverShadow;
import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMetadataRetrieverShadow.class, DeviceMediaExtractorShadow.class})
public class HostExample {
    private static final String EOF = "\u0000EOF";
    private final AtomicLong lastOutput = new AtomicLong(System.currentTimeMillis());
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /** Where the printed lines go: standard output, or a test's list. */
    public Consumer<String> out = System.out::println;
    public Activity activity;
    private MelvoTroNativePlugin plugin;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(HostExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Sets the host up: the device's storage, the main screen, and the plugin as uni-app makes it. */
    public static HostExample start(File storage) {
        HostExample host = new HostExample();
        DeviceMedia.install(storage);
        host.activity = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        UTSAndroid.INSTANCE.setCurrent(host.activity);
        host.plugin = new MelvoTroNativePlugin();
        host.plugin.mUniSDKInstance = new UniSDKInstance(host.activity);
        return host;
    }

    @Test
    public void run() throws Exception {
        HostExample host = start(new File(System.getProperty("device.storage", "target/storage")).getAbsoluteFile());
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add(EOF);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (line == null) {
                host.idle();
            } else if (EOF.equals(line)) {
                break;
            } else if (line.trim().length() > 0) {
                try {
                    host.handle(JSON.parseObject(line));
                } catch (Exception ex) {
                    host.print("error", ex.toString());
                }
                host.idle();
            }
        }
        while (System.currentTimeMillis() - host.lastOutput.get() < 1500) {
            host.idle();
            Thread.sleep(20);
        }
        System.out.flush();
    }

    /** Runs what is due on the main looper; a service that stopped itself is destroyed. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ServiceController<? extends Service> service : new ArrayList<>(services)) {
            if (((ShadowService) shadowOf(service.get())).isStoppedBySelf()) {
                services.remove(service);
                service.destroy();
            }
        }
    }

    /** Lets time pass: the clock and the main looper move on in 10 ms steps. */
    public void waitFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            idle();
            Thread.sleep(2);
        }
    }

    public void handle(JSONObject line) throws Exception {
        if (line.containsKey("action")) {
            request(line);
        } else if (line.containsKey("module")) {
            callModule(line.getString("module"), line.getString("fn"), line.getJSONArray("args"));
        } else {
            hostAction(line);
        }
    }

    /** Calls request, then runs the main looper until it answers or asks for a permission (3 s at most). */
    public void request(JSONObject input) throws InterruptedException {
        String action = input.getString("action");
        Printer answer = new Printer("jsCall".equals(action) ? "event" : "answer", action);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        plugin.request(input, answer);
        for (long end = System.currentTimeMillis() + 3000; !"jsCall".equals(action) && answer.calls == 0
                && asked == shadowOf(activity).getLastRequestedPermission() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(5);
        }
    }

    private void hostAction(JSONObject line) throws Exception {
        switch (line.getString("host")) {
            case "wait":
                waitFor(line.getLongValue("ms"));
                break;
            case "permission": {
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                boolean grant = line.getBooleanValue("grant");
                int[] results = new int[asked.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                plugin.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                break;
            }
            case "open": {
                Intent intent = new Intent(line.getString("intent"));
                JSONArray uris = line.getJSONArray("uris");
                ArrayList<Uri> list = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) list.add(Uri.parse(uris.getString(i)));
                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    intent.setType(line.getString("type"));
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    intent.setType(line.getString("type"));
                    intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
                } else {
                    intent.setDataAndType(list.get(0), line.getString("type"));
                }
                Robolectric.buildActivity(SystemOpenFilesActivity.class, intent).setup();
                break;
            }
            case "audioFocus":
                shadowOf((AudioManager) activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                        .listener.onAudioFocusChange(line.getIntValue("change"));
                break;
            case "mediaButton": {
                // The system hands the key to the active session, as MediaSessionService does.
                for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                            .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, line.getIntValue("keyCode")));
                    ReflectionHelpers.callInstanceMethod(PluginCore.PluginApi.mediaSession, "dispatchMediaButton",
                            ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("android", 0, 1000)),
                            ClassParameter.from(Intent.class, intent));
                }
                break;
            }
            case "createService": {
                Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown host action " + line.getString("host"));
        }
    }

    /** Calls uts.sdk.modules.M.FByJs; callbacks print, options objects are filled from the JSON. */
    public Object callModule(String module, String fn, JSONArray args) throws Exception {
        Class<?> index = Class.forName("uts.sdk.modules." + module + ".IndexKt");
        Method method = null;
        for (Method m : index.getMethods()) {
            if (m.getName().equals(fn + "ByJs")) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no function " + module + "." + fn);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object arg = args == null || i >= args.size() ? null : args.get(i);
            values[i] = convert(types[i], arg, fn + "." + i);
        }
        Object result = method.invoke(null, values);
        if (method.getReturnType() != void.class) print("return", fn, toJson(result));
        return result;
    }

    private Object convert(Class<?> type, Object arg, String name) throws Exception {
        if (UTSCallback.class.isAssignableFrom(type)) return new PrintingCallback(name);
        if (UTSJSONObject.class.isAssignableFrom(type)) {
            Object options = type.getConstructor().newInstance();
            JSONObject json = arg instanceof JSONObject ? (JSONObject) arg : new JSONObject();
            for (Field field : type.getDeclaredFields()) {
                field.setAccessible(true);
                if (UTSCallback.class.isAssignableFrom(field.getType())) {
                    field.set(options, new PrintingCallback(name.substring(0, name.indexOf('.')) + "." + field.getName()));
                } else if (json.containsKey(field.getName())) {
                    field.set(options, convert(field.getType(), json.get(field.getName()), name));
                }
            }
            return options;
        }
        if (type == int.class || type == Integer.class) return ((Number) arg).intValue();
        return arg;
    }

    /** A UTS result object as JSON: its declared fields, up to UTSJSONObject. */
    public static Object toJson(Object value) {
        if (value instanceof Throwable) return value.toString();
        if (!(value instanceof UTSJSONObject)) return value;
        JSONObject json = new JSONObject();
        for (Class<?> c = value.getClass(); c != UTSJSONObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                try {
                    field.setAccessible(true);
                    json.putIfAbsent(field.getName(), toJson(field.get(value)));
                } catch (Exception ignored) {
                }
            }
        }
        return json;
    }

    public void print(String kind, String name, Object value) {
        JSONObject line = new JSONObject(true);
        line.put("kind", kind);
        line.put("name", name);
        line.put("value", value);
        synchronized (this) {
            out.accept(JSON.toJSONString(line));
        }
        lastOutput.set(System.currentTimeMillis());
    }

    private void print(String kind, Object value) {
        print(kind, null, value);
    }

    /** The callback that uni-app hands to request: what it receives is printed. */
    private class Printer implements UniJSCallback {
        private final String kind;
        private final String name;
        volatile int calls = 0;

        Printer(String kind, String name) {
            this.kind = kind;
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            calls++;
            print(kind, name, data);
        }
    }

    private class PrintingCallback extends UTSCallback {
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object... args) {
            print("callback", name, toJson(args.length == 1 ? args[0] : null));
        }
    }
}
