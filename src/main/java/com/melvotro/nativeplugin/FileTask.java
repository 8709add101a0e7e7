/*
 * Runs one step of a share pipeline and then runs onDone. For the "copy" operation it removes
 * stale copies from the share cache directory, copies a media-library item or a source file into
 * it, sends throttled progress events to JS, and publishes the copy in outFiles[0]. Any other
 * operation goes straight to onDone. If the copy fails, the request fails and onDone does not run.
 */
package com.melvotro.nativeplugin;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileTask implements PluginCore.Task {

    final String operation;
    final Runnable onDone;
    final PluginCore.ApiRequest request;
    final String fileName;
    /**
     * The result is written at index 0, so whoever holds the same array can see the copy after
     * execute.
     */
    final File[] outFiles;
    final MediaUtils.MediaRef media;
    final File sourceFile;
    final String sid;
    /**
     * This is the expected byte count, used only for the progress percentage.
     */
    final int totalSize;

    FileTask(String operation, Runnable onDone, PluginCore.ApiRequest request, String fileName, File[] outFiles, MediaUtils.MediaRef media, File sourceFile, String sid, int totalSize) {
        this.operation = operation;
        this.onDone = onDone;
        this.request = request;
        this.fileName = fileName;
        this.outFiles = outFiles;
        this.media = media;
        this.sourceFile = sourceFile;
        this.sid = sid;
        this.totalSize = totalSize;
    }

    @Override
    public final void execute() {
        if ("copy".equals(this.operation)) {
            OutputStream outputStream = null;
            InputStream inputStream = null;
            try {
                // The result of mkdirs is ignored. A missing directory surfaces later, when the
                // output stream is opened.
                File cacheDir = PluginCore.PluginApi.resolvePath(this.request, "cache://systemShare");
                cacheDir.mkdirs();
                // Remove share copies older than 20 minutes
                try {
                    // Errors are swallowed per file and for the whole scan, so cleanup never stops
                    // the copy.
                    File[] cachedFiles = cacheDir.listFiles();
                    if (cachedFiles != null) {
                        for (File file : cachedFiles) {
                            try {
                                // 20 * 60 * 1000 is 1,200,000 ms.
                                if (System.currentTimeMillis() - file.lastModified() > 20 * 60 * 1000) {
                                    file.delete();
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                File outputFile = new File(cacheDir, this.fileName);
                // A name such as "../x" or "." resolves outside or onto cacheDir and is rejected.
                // The exception reaches the catch below, which fails the request.
                if (!isInsideDir(cacheDir, outputFile)) {
                    throw new IOException("文件名无效");
                }
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // This is set before copying, so after a failure it can point to a partial file.
                this.outFiles[0] = outputFile;
                outputStream = new FileOutputStream(outputFile);
                // A media reference takes priority over sourceFile.
                if (this.media != null) {
                    inputStream = this.request.api.context.getContentResolver().openInputStream(this.media.toUri());
                } else {
                    inputStream = new FileInputStream(this.sourceFile);
                }
                long progressTime = System.currentTimeMillis();
                byte[] buffer = new byte[64 * 1024];
                int copiedBytes = 0;
                while (true) {
                    int readBytes = inputStream.read(buffer);
                    if (readBytes == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, readBytes);
                    copiedBytes += readBytes;
                    // Report copy progress to JS at most every 100 ms
                    if (copiedBytes > 0 && System.currentTimeMillis() - progressTime > 100L) {
                        progressTime = System.currentTimeMillis();
                        // 300 KB copied of a totalSize of 1000 KB gives 30.0. If totalSize is 0 or
                        // below the bytes copied, the divisor becomes copiedBytes and progress
                        // reads 100.0.
                        double progress = copiedBytes * 100.0 / Math.max(copiedBytes, this.totalSize);
                        JSONObject event = new JSONObject();
                        event.put("action", "onShareSSF_JD");
                        event.put("sid", this.sid);
                        event.put("progress", progress);
                        // Events go out only when a JS callback is registered. Send errors are
                        // ignored so they cannot abort the copy.
                        if (MelvoTroNativePlugin.jsCallOrNull != null) {
                            try {
                                MelvoTroNativePlugin.jsCallOrNull.invokeAndKeepAlive(event);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception copyError) {
                // Returning here skips onDone, while the finally block still closes both streams.
                this.request.fail("", "媒体文件复制出错：" + copyError.getMessage());
                return;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        this.onDone.run();
    }

    /**
     * Compares canonical paths and requires the directory path to end with a separator, so
     * "/c/systemShare2/x" does not match "/c/systemShare" and the directory itself does not count
     * as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
    }
}
