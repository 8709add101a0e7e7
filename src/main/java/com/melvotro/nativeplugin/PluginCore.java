/*
 * Holds what one plugin instance needs, an Android Context and a PermissionRequester, and serves
 * the plugin's request actions. Each call is wrapped in an ApiRequest that carries the action name
 * and its args. The call answers through its UniJSCallback exactly once, by calling success or
 * fail. The static PluginApi handlers read those args and answer. The file handlers hand their
 * work to runTask, which runs it on a daemon thread and turns any exception into a fail answer.
 * Permission flags and the media session live in static fields, so every request sees them. The
 * notification service is driven by hooks on MelvoTroNativePlugin that are assigned before the
 * service is started or stopped.
 */
package com.melvotro.nativeplugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.Build;
import android.util.Base64;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * 插件核心：一次请求的上下文、请求应答、权限申请和各个基础接口。
 */
public final class PluginCore {
    /**
     * Static initializer copy: it takes the value pluginLog has when PluginCore is first loaded,
     * and runTask reports task exceptions through it.
     */
    public static Logger logger = MelvoTroNativePlugin.pluginLog;

    public final Context context;
    /**
     * Only requestMediaPermissions uses it; it shows the system prompt on behalf of this instance.
     */
    final PermissionRequester permissionRequester;

    public PluginCore(Context context, PermissionRequester permissionRequester) {
        this.context = context;
        this.permissionRequester = permissionRequester;
    }

    public interface Logger {
        void info(String tag, String message);

        void error(String tag, String message);
    }

    /**
     * Handlers follow the convention that a non-null err means failure; R lets the caller return a
     * value, for example whether the event was handled.
     */
    public interface Callback<R, T> {
        R onResult(T result, Exception err);
    }

    /**
     * confirmRequest is called when the user is actually being asked; exactly one of granted or
     * denied is expected to run afterwards.
     */
    public interface PermissionRequester {
        void requestPermissions(String[] permissions, Callback<Boolean, Object> confirmRequest, Runnable granted, Runnable denied);
    }

    public interface Task {
        void execute() throws Exception;
    }

    /**
     * Threads are daemons, so a task that is still running never keeps the process alive on exit.
     */
    public static final class ThreadUtil {
        public static void startThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Pauses 10 ms and silently swallows an interrupt, so callers cannot tell that one
         * happened.
         */
        public static void sleep() {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * 模块和应用信息
     */
    public static JSONObject getAppInfo() {
        // Combines the plugin's static package fields with the running device's SDK level, so
        // callers can compare TargetSDK_INT with SDK_INT.
        JSONObject info = new JSONObject();
        info.put("PackageName", MelvoTroNativePlugin.PackageName);
        info.put("PackageVersion", MelvoTroNativePlugin.PackageVersion);
        info.put("TargetSDK_INT", MelvoTroNativePlugin.TargetSDK_INT);
        info.put("SDK_INT", Build.VERSION.SDK_INT);
        return info;
    }

    /**
     * 一次request调用：应答只通过callback发送一次，成功时value为结果，出错时message为错误信息。
     */
    public static final class ApiRequest {
        public final PluginCore api;
        public final String action;
        public final JSONObject args;
        public final JSONObject response = new JSONObject();
        private final UniJSCallback callback;
        private boolean finished = false;

        /**
         * A missing args object becomes an empty one, so handlers can call getString (which gives
         * null) or getBooleanValue (which gives false) without checking for null.
         */
        public ApiRequest(PluginCore api, JSONObject input, UniJSCallback callback) {
            this.api = api;
            this.callback = callback;
            this.action = input.getString("action");
            JSONObject args = input.getJSONObject("args");
            this.args = args == null ? new JSONObject() : args;
        }

        public void success(JSONObject value) {
            response.put("value", value);
            finish(false);
        }

        /**
         * The prefix and message are joined with no separator, so a prefix such as "启动通知服务出错："
         * carries its own punctuation.
         */
        public void fail(String prefix, String message) {
            response.put("message", prefix + message);
            finish(true);
        }

        /**
         * The check and set of finished are done under the lock, so when success and fail race
         * from different threads only the first one invokes the callback; the callback itself runs
         * outside the lock.
         */
        public void finish(boolean isError) {
            synchronized (this) {
                if (finished) return;
                finished = true;
            }
            response.put("isError", isError);
            callback.invoke(response);
        }

        /**
         * A task must call success itself when it is done; if it throws, the exception's message
         * becomes the fail message, and that message may be null.
         */
        public void runTask(Task task) {
            ThreadUtil.startThread(() -> {
                try {
                    task.execute();
                } catch (Exception ex) {
                    logger.error("runTask", "request." + action + "执行出错: " + ex);
                    fail("", ex.getMessage());
                }
            });
        }
    }

    public static final class PluginApi {
        /**
         * These are set only when a grant arrives and are never reset here; debugInfo reports
         * them.
         */
        public static boolean audioGranted = false;
        public static boolean videoGranted = false;
        /**
         * One session shared by the whole process: the add-listener action creates it lazily and
         * the remove-listener action releases it.
         */
        public static MediaSession mediaSession;

        public static void getText1(ApiRequest request) {
            JSONObject ret = new JSONObject();
            ret.put("text", request.args.getString("text"));
            request.success(ret);
        }

        public static void getText2(ApiRequest request) {
            // Gives the same answer as getText1, but from a background thread instead of the
            // caller's thread.
            request.runTask(() -> getText1(request));
        }

        public static void debugInfo(ApiRequest request) {
            JSONObject ret = new JSONObject();
            ret.put("model", Build.MODEL);
            ret.put("SDK_INT", Build.VERSION.SDK_INT);
            ret.put("audioGranted", audioGranted);
            ret.put("videoGranted", videoGranted);
            ret.put("notifyService", MelvoTroNativePlugin.CurrentRNS != null);
            ret.put("mediaButtonListening", mediaSession != null);
            ret.put("jsCall", MelvoTroNativePlugin.jsCallOrNull != null);
            request.success(ret);
        }

        /**
         * cache://x 在应用缓存目录下，绝对路径原样使用，相对路径在应用私有files目录下
         */
        public static File resolvePath(ApiRequest request, String path) throws Exception {
            if (path == null || path.length() == 0) {
                throw new Exception("路径为空");
            }
            if (path.startsWith("cache://")) {
                return new File(request.api.context.getCacheDir(), path.substring("cache://".length()));
            }
            if (path.startsWith("/")) {
                return new File(path);
            }
            return new File(request.api.context.getFilesDir(), path);
        }

        public static void resolvePathRequest(ApiRequest request) throws Exception {
            JSONObject ret = new JSONObject();
            ret.put("path", resolvePath(request, request.args.getString("path")).getAbsolutePath());
            request.success(ret);
        }

        /**
         * Used by actions that need an existing source; the FileNotFoundException text, which
         * includes the absolute path, becomes the fail message.
         */
        private static File existingFile(ApiRequest request, String key) throws Exception {
            File file = resolvePath(request, request.args.getString(key));
            if (!file.exists()) {
                throw new FileNotFoundException("文件不存在：" + file.getAbsolutePath());
            }
            return file;
        }

        public static void listPath(ApiRequest request) {
            request.runTask(() -> {
                // listFiles returns null when the path is a file rather than a directory, so such
                // a path yields an empty list instead of an error.
                File[] files = existingFile(request, "path").listFiles();
                JSONArray list = new JSONArray();
                for (File file : files == null ? new File[0] : files) {
                    JSONObject item = new JSONObject();
                    item.put("name", file.getName());
                    item.put("isDir", file.isDirectory());
                    item.put("size", file.length());
                    item.put("lastModified", file.lastModified());
                    list.add(item);
                }
                JSONObject ret = new JSONObject();
                ret.put("list", list);
                request.success(ret);
            });
        }

        /**
         * type为base64时按base64读写，否则按utf-8文本
         */
        public static void readFile(ApiRequest request) {
            request.runTask(() -> {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // pipe closes both streams itself, so nothing else is needed here; the whole file
                // is held in memory before it is encoded.
                pipe(new FileInputStream(existingFile(request, "path")), out);
                byte[] bytes = out.toByteArray();
                JSONObject ret = new JSONObject();
                ret.put("data", "base64".equals(request.args.getString("type"))
                        ? Base64.encodeToString(bytes, Base64.NO_WRAP) : new String(bytes, StandardCharsets.UTF_8));
                request.success(ret);
            });
        }

        public static void writeFile(ApiRequest request) {
            request.runTask(() -> {
                File file = resolvePath(request, request.args.getString("path"));
                String data = MediaUtils.orEmpty(request.args.getString("data"));
                // Base64.DEFAULT decoding accepts line breaks in the input; any type other than
                // "base64" writes UTF-8 text.
                byte[] bytes = "base64".equals(request.args.getString("type"))
                        ? Base64.decode(data, Base64.DEFAULT) : data.getBytes(StandardCharsets.UTF_8);
                File parent = file.getParentFile();
                if (parent != null) parent.mkdirs();
                // When "append" is absent, getBooleanValue gives false, so the file is truncated
                // and overwritten.
                try (OutputStream out = new FileOutputStream(file, request.args.getBooleanValue("append"))) {
                    out.write(bytes);
                }
                JSONObject ret = new JSONObject();
                // In append mode this is the file's total length after the write, not the number
                // of bytes just written.
                ret.put("size", file.length());
                request.success(ret);
            });
        }

        private static void pipe(InputStream input, OutputStream output) throws Exception {
            // Try-with-resources closes both streams even when a read or write throws, which is
            // why callers may pass freshly opened streams.
            try (InputStream in = input; OutputStream out = output) {
                byte[] buffer = new byte[64 * 1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
        }

        /**
         * Missing parent directories of the destination are created first, so a "to" path inside a
         * new folder works.
         */
        private static void copy(File from, File to) throws Exception {
            File parent = to.getParentFile();
            if (parent != null) parent.mkdirs();
            pipe(new FileInputStream(from), new FileOutputStream(to));
        }

        public static void copyFile(ApiRequest request) {
            request.runTask(() -> {
                copy(existingFile(request, "from"), resolvePath(request, request.args.getString("to")));
                request.success(new JSONObject());
            });
        }

        public static void moveFile(ApiRequest request) {
            request.runTask(() -> {
                File from = existingFile(request, "from");
                File to = resolvePath(request, request.args.getString("to"));
                File parent = to.getParentFile();
                if (parent != null) parent.mkdirs();
                // renameTo can fail, for example across filesystems such as filesDir and cacheDir,
                // so the move falls back to copy and then delete.
                if (!from.renameTo(to)) {
                    copy(from, to);
                    from.delete();
                }
                request.success(new JSONObject());
            });
        }

        public static void deleteFile(ApiRequest request) {
            request.runTask(() -> {
                deleteTree(existingFile(request, "path"));
                request.success(new JSONObject());
            });
        }

        /**
         * Depth-first: children go before their parent because File.delete removes only empty
         * directories.
         */
        private static void deleteTree(File file) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) deleteTree(child);
            }
            file.delete();
        }

        public static void fileSHA1(ApiRequest request) {
            request.runTask(() -> {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                try (InputStream in = new FileInputStream(existingFile(request, "path"))) {
                    byte[] buffer = new byte[64 * 1024];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        sha1.update(buffer, 0, len);
                    }
                }
                JSONObject ret = new JSONObject();
                ret.put("sha1", MediaUtils.toHex(sha1.digest()));
                request.success(ret);
            });
        }

        /**
         * 按系统版本和应用targetSdk选择权限申请；callback收到"userCall"表示正在弹窗询问用户，
         * 非null表示已授权，null带异常表示被拒绝
         */
        public static void requestMediaPermissions(ApiRequest request, boolean audio, boolean video, boolean images, Callback<Boolean, Object> callback) {
            // For example, audio only on a device and target of 34 asks for [READ_MEDIA_AUDIO]; on
            // SDK 30, or any target below 33, the flags are ignored and only READ_EXTERNAL_STORAGE
            // is asked for. With all flags false on 33 and above, the array is empty.
            ArrayList<String> permissions = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 33 && MelvoTroNativePlugin.TargetSDK_INT >= 33) {
                if (audio) permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                if (video) permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                if (images) permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            request.api.permissionRequester.requestPermissions(permissions.toArray(new String[0]), (result, err) -> {
                // Reports "userCall" (a String passed where the result type is Object) so callers
                // know a prompt is showing; the true it returns goes back to the requester.
                callback.onResult("userCall", null);
                return true;
            }, () -> {
                // Only the kinds that were asked for are marked as granted; a grant with only
                // images set changes neither flag.
                if (audio) audioGranted = true;
                if (video) videoGranted = true;
                callback.onResult(true, null);
            }, () -> callback.onResult(null, new Exception("未获得媒体文件读取权限")));
        }

        public static void androidStoragePermission(ApiRequest request) {
            requestMediaPermissions(request, request.args.getBooleanValue("audio"), request.args.getBooleanValue("video"),
                    request.args.getBooleanValue("images"), (result, err) -> {
                        // Skips the "userCall" notice so the request answers once, when the user
                        // decides; granted reflects whether the result was non-null.
                        if (!"userCall".equals(result)) {
                            JSONObject ret = new JSONObject();
                            ret.put("granted", result != null);
                            request.success(ret);
                        }
                        return true;
                    });
        }

        /**
         * 启动前台通知服务，close为true时关闭服务
         */
        public static void androidNotifyService(ApiRequest request) throws Exception {
            if (request.args.getBooleanValue("close")) {
                // This path never calls success directly; the answer comes only if the
                // RNS_DestroyCall hook is run.
                MelvoTroNativePlugin.RNS_DestroyCall = () -> request.success(new JSONObject());
                MelvoTroNativePlugin.RecNotifyService.StopService();
                return;
            }
            // The create hook is assigned before StartService, and the whole answer, success or
            // prefixed fail, comes from inside that hook.
            MelvoTroNativePlugin.RNS_CreateCall = () -> {
                try {
                    MelvoTroNativePlugin.RecNotifyService rns = MelvoTroNativePlugin.CurrentRNS;
                    String channelId = "RecNotifyService";
                    // Notification channels exist only from Android O, and Notification.Builder
                    // with a channel id requires one there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationManager manager = (NotificationManager) rns.getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
                    }
                    Notification notification = new Notification.Builder(rns, channelId)
                            .setContentTitle(request.args.getString("title"))
                            .setContentText(request.args.getString("content"))
                            .setSmallIcon(rns.getApplicationInfo().icon)
                            .build();
                    // The fixed id 1 means a second start replaces the same notification.
                    rns.startForeground(1, notification);
                    rns.isForeground = true;
                    request.success(new JSONObject());
                } catch (Exception ex) {
                    request.fail("启动通知服务出错：", ex.toString());
                }
            };
            MelvoTroNativePlugin.RecNotifyService.StartService(request.api.context);
        }

        /**
         * 媒体按键事件通过jsCall回调发送：onMediaButton {keyCode, isDown}
         */
        public static void mediaButtonEventAddListener(ApiRequest request) {
            // Created only once, so repeated add calls reuse the existing session and just answer
            // success.
            if (mediaSession == null) {
                mediaSession = new MediaSession(request.api.context, "MelvoTroNativePlugin");
                mediaSession.setCallback(new MediaSession.Callback() {
                    @Override
                    public boolean onMediaButtonEvent(Intent intent) {
                        KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // Returning false leaves the event unhandled when there is no key or no
                        // jsCall callback to send it to.
                        if (key == null || MelvoTroNativePlugin.jsCallOrNull == null) return false;
                        JSONObject event = new JSONObject();
                        event.put("action", "onMediaButton");
                        event.put("keyCode", key.getKeyCode());
                        // ACTION_DOWN gives isDown true and ACTION_UP gives false, so one press
                        // arrives as two events with the same keyCode.
                        event.put("isDown", key.getAction() == KeyEvent.ACTION_DOWN);
                        try {
                            MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(event);
                        } catch (Exception ignored) {
                        }
                        return true;
                    }
                });
                mediaSession.setActive(true);
            }
            request.success(new JSONObject());
        }

        public static void mediaButtonEventRemoveListener(ApiRequest request) {
            if (mediaSession != null) {
                // Releasing and clearing the field lets a later add call build a fresh session;
                // calling remove with no session still answers success.
                mediaSession.release();
                mediaSession = null;
            }
            request.success(new JSONObject());
        }
    }
}
