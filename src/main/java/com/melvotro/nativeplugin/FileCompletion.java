/*
 * Hands a stored Runnable to the UI thread through the request's context, which must be an
 * Activity or the cast throws.
 */
package com.melvotro.nativeplugin;

import android.app.Activity;

final class FileCompletion implements Runnable {

    final PluginCore.ApiRequest request;
    final Runnable action;

    FileCompletion(PluginCore.ApiRequest request, Runnable action) {
        this.request = request;
        this.action = action;
    }

    @Override
    public final void run() {
        ((Activity) this.request.api.context).runOnUiThread(this.action);
    }
}
