/*
 * Opens the system share chooser for one media item and reports the chosen MIME type and URI back
 * through the request. A File in files[0] takes priority; otherwise the media reference is checked
 * and used. The MIME type comes from the file name's extension, falling back to a wildcard of the
 * given media category.
 */
package com.melvotro.nativeplugin;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

final class FileShare implements Runnable {

    final File[] files;
    final PluginCore.ApiRequest request;
    final MediaUtils.MediaRef media;
    final String fileName;
    final String mimePrefix;

    FileShare(File[] files, PluginCore.ApiRequest request, MediaUtils.MediaRef media, String fileName, String mimePrefix) {
        this.files = files;
        this.request = request;
        this.media = media;
        this.fileName = fileName;
        this.mimePrefix = mimePrefix;
    }

    @Override
    public final void run() {
        Uri uri = null;
        // A missing file fails the request instead of falling back to the media reference.
        if (files[0] != null) {
            if (!files[0].exists()) {
                this.request.fail("", "媒体文件不存在");
                return;
            }
            // The authority, the package name plus ".mipfileprovider", must match a FileProvider
            // declared for the app, and the file must lie within that provider's configured paths,
            // or getUriForFile throws.
            uri = FileProvider.getUriForFile(this.request.api.context, this.request.api.context.getPackageName() + ".mipfileprovider", this.files[0]);
        } else if (this.media == null) {
            this.request.fail("", "媒体文件地址无效");
            return;
        } else if (!this.media.isInLibrary(this.request.api.context)) {
            this.request.fail("", "媒体文件不存在");
            return;
        } else {
            uri = this.media.toUri();
        }

        // Takes the text after the last dot: "clip.final.MP4" gives "MP4", which is looked up as
        // "mp4". A name without a dot, or "a." (split drops the trailing empty piece), yields no
        // extension.
        String[] namePieces = this.fileName.split("\\.");
        String extension = namePieces.length > 1 ? namePieces[namePieces.length - 1] : "";
        String selectedMimeType = "";
        if (extension.length() > 0) {
            selectedMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        // Fall back to a wildcard type of the given media category
        if (selectedMimeType == null || selectedMimeType.length() == 0) {
            selectedMimeType = this.mimePrefix + "/*";
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(selectedMimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享文件");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "分享文件: " + this.fileName);
        // The read grant lets the receiving app open the content URI, and NEW_TASK allows starting
        // from a non-Activity context.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent chooserIntent = Intent.createChooser(shareIntent, "分享文件到");
        // The flags are repeated on the chooser so that its own launch carries the same grant and
        // task flag.
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.request.api.context.startActivity(chooserIntent);

        // Success is reported as soon as the chooser starts, not after the user picks a target.
        JSONObject result = new JSONObject();
        result.put("shareMime", selectedMimeType);
        result.put("shareUri", uri.toString());
        this.request.success(result);
    }
}
