/*
 * Bridges JavaScript calls from a uni-app page into native Android code: request caches the
 * package name, target SDK and version once, then dispatches each call by its action string to
 * PluginCore.PluginApi and other helper classes. A callback registered with action "jsCall" is
 * kept in static state and receives every pluginLog message as an onLog event, alongside Logcat.
 * Runtime permissions are checked and requested through permissionReq, and the answer arrives
 * later in onRequestPermissionsResult, which resolves the pending PermissionCall. RecNotifyService
 * is a started service whose create and destroy run one-shot hooks, which StartService and
 * StopService also run directly when the service is already in the wanted state.
 */
package com.melvotro.nativeplugin;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;

public class MelvoTroNativePlugin extends UniModule {
    /**
     * Module instance that handled the latest request; static code reads its context through
     * GetContextOrNull without holding a module reference.
     */
    private static MelvoTroNativePlugin __ContextInstance;
    /**
     * Returns null before any request has run or when the stored instance has no SDK instance.
     */
    public static Context GetContextOrNull() {
        return (__ContextInstance == null || __ContextInstance.mUniSDKInstance == null) ? null : __ContextInstance.mUniSDKInstance.getContext();
    }

    /**
     * PackageVersion, PackageName and TargetSDK_INT are filled on the first request;
     * PackageVersion stays empty if the package lookup throws.
     */
    public static String PackageVersion = "";
    public static String PackageName = "";
    public static int TargetSDK_INT = -1;

    // 注册的js回调
    public static UniJSCallback jsCallOrNull;
    /**
     * Each hook runs at most once and is then cleared, either from the service lifecycle or
     * directly from StartService/StopService.
     */
    public static Runnable RNS_CreateCall;
    public static Runnable RNS_DestroyCall;
    /**
     * Set in onCreate and cleared in onDestroy or StopService; non-null means a service instance
     * is live.
     */
    public static RecNotifyService CurrentRNS;

    public static PluginCore.Logger pluginLog = new PluginCore.Logger() {
        // Beyond Logcat this does nothing while no callback is registered, so earlier messages are
        // never replayed to the page.
        private void log(boolean isError, String tag, String message) {
            if (jsCallOrNull != null) {
                logN++;
                // logN is already 1 when the nested info call re-enters log, so it becomes 2 there
                // and the app info is sent only once, ahead of the first message.
                if (logN == 1) { //打印消息 方便确认模块版本
                    info("PluginInfo", PluginCore.getAppInfo().toJSONString());
                }

                JSONObject ret = new JSONObject();
                ret.put("action", "onLog");
                ret.put("info", "MelvoTroNativePlugin/LM:2026-03-10 22:08");
                ret.put("isError", isError);
                ret.put("tag", tag);
                ret.put("message", message);
                // A failed send is ignored so logging does not throw into its caller.
                try {
                    //注意：invoke方法成功调用后可被回收
                    jsCallOrNull.invokeAndKeepAlive(ret);
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public final void info(String tag, String message) {
            Log.i(tag, message);
            log(false, tag, message);
        }

        @Override
        public final void error(String tag, String message) {
            Log.e(tag, message);
            log(true, tag, message);
        }
    };
    private static long logN = 0;

    /**
     * Tags the permission requests made here; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int ReqCode = 359180739;

    //#region RNS
    public static class RecNotifyService extends Service {
        private static final String Tag = "RecNotifyService";
        /**
         * isNew records that a foreground start was tried (Android 8+), isUseNew that it
         * succeeded; they only shape the onCreate log, e.g. tried but failed logs
         * "startService(降级)".
         */
        private static boolean isUseNew = false;
        private static boolean isNew = false;
        public boolean isForeground = false;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            pluginLog.info(Tag, "onCreate " + (isUseNew
                ? "startForegroundService"
                : ("startService" + (isNew ? "(降级)" : ""))));
            // Published before the create hook runs, so the hook and later StartService calls see
            // this instance as live.
            MelvoTroNativePlugin.CurrentRNS = this;

            // Cleared after running so a later onCreate or StartService does not repeat it.
            if (MelvoTroNativePlugin.RNS_CreateCall != null) {
                MelvoTroNativePlugin.RNS_CreateCall.run();
                MelvoTroNativePlugin.RNS_CreateCall = null;
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            pluginLog.info(Tag, "onDestroy");

            // Cleared before the destroy hook runs, so the hook already sees no live service.
            MelvoTroNativePlugin.CurrentRNS = null;

            if (MelvoTroNativePlugin.RNS_DestroyCall != null) {
                MelvoTroNativePlugin.RNS_DestroyCall.run();
                MelvoTroNativePlugin.RNS_DestroyCall = null;
            }
        }


        /**
         * With a live instance, onCreate will not fire again, so the pending create hook runs
         * right away instead of starting anything. Throws when the plain start returns no
         * component, which the code reads as the service missing from the manifest.
         */
        public static void StartService(Context context) throws Exception {
            if (CurrentRNS == null) {
                Intent serviceIntent = new Intent(context, RecNotifyService.class);

                isUseNew = false;
                // A foreground start is tried first; an exception or null result falls through to
                // plain startService below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 启动前台服务版
                    isNew = true;
                    try {
                        if (context.startForegroundService(serviceIntent) != null) {
                            isUseNew = true;
                        }
                    } catch (Exception ex) {
                        pluginLog.error(Tag, "startForegroundService出错(已忽略)：" + ex.toString());
                    }
                }
                if (!isUseNew) {
                    // 普通服务版
                    if (context.startService(serviceIntent) == null) {
                        //未在清单文件申明此服务
                        String errorMessage = "AndroidManifest.xml中未声明" + RecNotifyService.class.getName() + "服务";
                        pluginLog.error(Tag, errorMessage);
                        throw new Exception(errorMessage);
                    }
                }

                // Logged before onCreate has run, since starting a service completes
                // asynchronously.
                pluginLog.info(Tag, "正在启动服务...");
            } else if (MelvoTroNativePlugin.RNS_CreateCall != null) {
                MelvoTroNativePlugin.RNS_CreateCall.run();
                MelvoTroNativePlugin.RNS_CreateCall = null;
            }
        }

        /**
         * Detaches the live instance before stopping it; with no instance, onDestroy will not be
         * called, so the destroy hook runs here.
         */
        public static void StopService() {
            RecNotifyService rns = CurrentRNS;
            MelvoTroNativePlugin.CurrentRNS = null;

            // stopSelf leads to onDestroy, which runs the destroy hook; CurrentRNS is already null
            // by then.
            if (rns != null) {
                // 会调RecNotifyService.onDestroy
                rns.stopSelf();
            } else if (RNS_DestroyCall != null) {
                RNS_DestroyCall.run();
                RNS_DestroyCall = null;
            }
        }
    }
    //#endregion RNS

    private Runnable PermissionCall;
    /**
     * HasPermission holds the outcome of the latest dialog and PermissionCall is the continuation
     * that reads it; a request made before the previous one is answered replaces that
     * continuation.
     */
    private boolean HasPermission;

    /**
     * Runs granted at once when every permission is held, or below Android 6 where no runtime
     * check applies; otherwise asks confirmRequest and, if it agrees, shows the system dialog and
     * defers the outcome to onRequestPermissionsResult.
     */
    private PluginCore.PermissionRequester permissionReq = new PluginCore.PermissionRequester() {
        @Override
        public void requestPermissions(String[] permissions, PluginCore.Callback<Boolean, Object> confirmRequest, Runnable granted, Runnable denied) {
            Context context = MelvoTroNativePlugin.this.mUniSDKInstance.getContext();
            boolean hasPermission = false;
            if (Build.VERSION.SDK_INT >= 23) { // Android 6
                // Drops to 0 on any missing permission; an empty array leaves it at 1, counting as
                // granted.
                int allHas = 1;
                for (String permission : permissions) {
                    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        allHas = 0;
                    }
                }
                if (allHas == 1) {
                    hasPermission = true;
                }
            } else {
                hasPermission = true;
            }

            if (hasPermission) {
                granted.run();
            } else {
                // The system dialog needs an Activity; any other context is treated as a denial.
                if (context instanceof Activity) {
                    // When confirmRequest returns false, neither granted nor denied is called.
                    if (confirmRequest.onResult("", null)) {
                        // The branch is picked only when run, after onRequestPermissionsResult has
                        // set HasPermission.
                        PermissionCall = new Runnable() {
                            @Override
                            public void run() {
                                (HasPermission ? granted : denied).run();
                            }
                        };
                        ((Activity) context).requestPermissions(permissions, ReqCode);
                    }
                } else {
                    MelvoTroNativePlugin.pluginLog.error("permissionReq", "当前Context不是Activity");
                    denied.run();
                }
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);

        // Any permission not granted makes the whole request denied.
        if (reqCode == ReqCode) {
            if (PermissionCall != null) {
                // Collects the denied names comma-joined; e.g. results GRANTED, DENIED add one
                // name, so HasPermission becomes false.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < permissions.length; i++) {
                    String permission = permissions[i];
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        sb.append(permission);
                    }
                }

                HasPermission = (sb.length() == 0);
                PermissionCall.run();
                // Cleared after running so a repeated result cannot run the continuation twice.
                PermissionCall = null;
            }
        }
    }

    /**
     * Entry point for every JS call, run on the UI thread; the action field picks the handler and
     * results go back through call_.
     */
    @UniJSMethod(uiThread = true)
    public void request(JSONObject input_, UniJSCallback call_) {
        Context context = mUniSDKInstance.getContext();
        // Stored on every call, so GetContextOrNull follows the most recent module instance.
        MelvoTroNativePlugin.__ContextInstance = this;

        // An empty PackageName means the package details are not cached yet.
        if (MelvoTroNativePlugin.PackageName.length() == 0) {
            MelvoTroNativePlugin.PackageName = context.getPackageName();
            MelvoTroNativePlugin.TargetSDK_INT = context.getApplicationInfo().targetSdkVersion;
            try {
                MelvoTroNativePlugin.PackageVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
        }

        // Keeps call_ as the event callback and returns without answering it, leaving it open for
        // later events.
        if ("jsCall".equals(input_.getString("action"))) {
            SetJsCallOrNull(call_);
            return;
        }

        // A fresh core and request per call; the request carries the action, args and the callback
        // that success, fail and finish answer through.
        PluginCore core = new PluginCore(context, permissionReq);

        PluginCore.ApiRequest req = new PluginCore.ApiRequest(core, input_, call_);
        try {
            switch (req.action) {
                case "getInfo":
                    req.success(PluginCore.getAppInfo());
                    break;
                case "getText1":
                    PluginCore.PluginApi.getText1(req);
                    break;
                case "getText2":
                    PluginCore.PluginApi.getText2(req);
                    break;
                case "debugInfo":
                    PluginCore.PluginApi.debugInfo(req);
                    break;

                case "androidStoragePermission":
                    PluginCore.PluginApi.androidStoragePermission(req);
                    break;
                case "resolvePath":
                    PluginCore.PluginApi.resolvePathRequest(req);
                    break;
                case "listPath":
                    PluginCore.PluginApi.listPath(req);
                    break;

                case "readFile":
                    PluginCore.PluginApi.readFile(req);
                    break;
                case "writeFile":
                    PluginCore.PluginApi.writeFile(req);
                    break;
                case "copyFile":
                    PluginCore.PluginApi.copyFile(req);
                    break;
                case "moveFile":
                    PluginCore.PluginApi.moveFile(req);
                    break;
                case "deleteFile":
                    PluginCore.PluginApi.deleteFile(req);
                    break;
                case "fileSHA1":
                    PluginCore.PluginApi.fileSHA1(req);
                    break;
                case "getSystemOpenFiles":
                    SystemOpenFilesActivity.sendState(req);
                    break;
                case "importSystemOpenFile":
                    SystemOpenFilesActivity.importFile(req);
                    break;
                case "systemShareFile": {
                    /// 准备参数
                    final String sid = MediaUtils.orEmpty(req.args.getString("sid"));
                    final String fileMode = MediaUtils.orEmpty(req.args.getString("fileMode"));
                    final String fileName = MediaUtils.orEmpty(req.args.getString("fileName"));
                    // A missing fileSize yields 0, as fastjson's getIntValue returns 0 for an
                    // absent key.
                    final int fileSize = req.args.getIntValue("fileSize");
                    final String path = req.args.getString("path");
                    final String type = req.args.getString("type");
                    // Commas on both sides accept only whole words; e.g. "aud" becomes ",aud," and
                    // a null type ",null,", neither of which is found.
                    if (!(",audio,video,").contains("," + type + ",")) {
                        req.fail("", "媒体类型[" + type + "]无效");
                        return;
                    }
                    if (fileName.length() == 0) {
                        req.fail("", "文件名参数无效");
                        return;
                    }
                    // A path that parses as a media reference is used as is; only plain paths are
                    // resolved to a File, so files[0] stays null for references.
                    final MediaUtils.MediaRef ref = MediaUtils.parseMediaRef(path);
                    // FileShare and FileTask both receive this one array, so they share its single
                    // slot.
                    final File[] files = new File[1];
                    try {
                        if (ref == null) {
                            files[0] = PluginCore.PluginApi.resolvePath(req, path);
                        }
                    } catch (Exception ex) {
                        req.fail("", "媒体文件路径获取出错：" + ex.getMessage());
                        return;
                    }
                    FileShare fileShare = new FileShare(files, req, ref, fileName, type);
                    FileCompletion completion = new FileCompletion(req, fileShare);
                    // fileMode, sid and fileSize reach only the task; the share step is reached
                    // through the completion built above.
                    FileTask task = new FileTask(fileMode, completion, req, fileName, files, ref, files[0], sid, fileSize);
                    req.runTask(task);
                }
                break;

                case "mediaThumbnail":
                    Thumbnail.start(req);
                    break;

                case "androidScanMusicStart":
                    MediaScanner.startScan(req);
                    break;
                case "androidScanMusicCancel":
                    MediaScanner.cancelScan(req);
                    break;

                case "playResume":
                    PlayerBridge.resume(req);
                    break;
                case "playPause":
                    PlayerBridge.pause(req);
                    break;
                case "playStart":
                    PlayerBridge.play(req);
                    break;
                case "playPath2UrlCheck":
                    PlayerBridge.getFileInfo(req);
                    break;
                case "playSeek":
                    PlayerBridge.seek(req);
                    break;

                case "androidNotifyService": {
                    PluginCore.PluginApi.androidNotifyService(req);
                }
                break;

                case "mediaButtonEventAddListener": {
                    PluginCore.PluginApi.mediaButtonEventAddListener(req);
                }
                break;
                case "mediaButtonEventRemoveListener": {
                    PluginCore.PluginApi.mediaButtonEventRemoveListener(req);
                }
                break;

                // Unknown actions finish the request with an error message instead of throwing.
                default:
                    PluginCore.logger.error("request", "request." + req.action + "不存在");
                    req.response.put("message", "request." + req.action + "不存在");
                    req.finish(true);
                    break;
            }
        } catch (Exception ex) {
            // A handler exception is logged and reported to JS as a failed finish; an error while
            // reporting is ignored.
            try {
                PluginCore.logger.error("request", "request." + req.action + "执行出错: " + ex.toString());
                req.response.put("message", "request." + req.action + "执行出错: " + ex.getMessage());
                req.finish(true);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces the registered callback; the old one first gets a final noop through invoke, which
     * per the note below may release it, unlike invokeAndKeepAlive used for logs.
     */
    private static void SetJsCallOrNull(UniJSCallback val) {
        if (jsCallOrNull != null) {
            JSONObject ret = new JSONObject();
            ret.put("action", "noop");
            try {
                //注意：invoke方法成功调用后可被回收
                jsCallOrNull.invoke(ret);
            } catch (Exception ex) {
            }
        }
        jsCallOrNull = val;
    }
}
