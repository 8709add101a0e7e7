/*
 * Runs on the worker thread after audio focus returns and restarts the current session only when
 * autoResumeState is 1. FocusPauseCallback sets that value after a transient loss, and play,
 * pause, resume and seek reset it to 0. On a resume it clears the state, unpauses the session, and
 * sends a progress report and a playResumed status.
 */
package com.melvotro.nativeplugin;

final class ResumeCallback implements PluginCore.Callback<Object, Object> {
    @Override
    public final Object onResult(Object callbackResult, Exception callbackErr) {
        if (callbackResult == null) return null;
        PlayerBridge.PlaySession session = PlayerBridge.currentSession;
        if (session == null) return null;
        // 判断播放器实例是否还在
        if (session.isExoPlayer && session.exoPlayer == null) return null;
        if (!session.isExoPlayer && session.mediaPlayer == null) return null;
        // 判断状态是否是需要自动恢复
        if (PlayerBridge.autoResumeState != 1) {
            PlayerBridge.logger.info("autoPlayResume", "当前自动恢复播放的状态为不需要自动恢复");
            return null;
        }
        // 恢复播放
        PlayerBridge.autoResumeState = 0;
        session.paused = false;
        if (session.isExoPlayer) {
            session.exoPlayer.play();
        } else {
            session.mediaPlayer.start();
        }
        PlayerBridge.reportProgress(session);
        PlayerBridge.sendStatus(session, "playResumed", 0, null);
        return null;
    }
}
