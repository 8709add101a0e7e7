/*
 * Pauses the current session on the worker thread after audio focus is lost and sends JavaScript a
 * playSuspend status. transientLoss selects autoResumeState: 1 lets ResumeCallback restart
 * playback when focus returns, -1 blocks it. The errLevel sent is 0 for a transient loss and 1 for
 * a permanent one.
 */
package com.melvotro.nativeplugin;

import com.alibaba.fastjson.JSONObject;

final class FocusPauseCallback implements PluginCore.Callback<Object, Object> {
    final boolean transientLoss;

    FocusPauseCallback(boolean transientLoss) {
        this.transientLoss = transientLoss;
    }

    @Override
    public final Object onResult(Object callbackResult, Exception callbackErr) {
        if (callbackResult == null) return null;
        PlayerBridge.PlaySession session = PlayerBridge.currentSession;
        if (session == null) return null;
        if (session.isExoPlayer && session.exoPlayer == null) return null;
        if (!session.isExoPlayer && session.mediaPlayer == null) return null;
        // A session that is already paused keeps its current autoResumeState, so a pause made
        // through PlayerBridge.pause (which sets 0) is not undone when focus comes back.
        if (session.paused) return null; // 已经是暂停状态了
        PlayerBridge.autoResumeState = this.transientLoss ? 1 : -1;
        session.paused = true;
        if (session.isExoPlayer) {
            session.exoPlayer.pause();
        } else {
            session.mediaPlayer.pause();
        }
        PlayerBridge.reportProgress(session); // 发送一次进度
        JSONObject data = new JSONObject();
        data.put("message", "播放通道已被占用");
        PlayerBridge.sendStatus(session, "playSuspend", this.transientLoss ? 0 : 1, data);
        return null;
    }
}
