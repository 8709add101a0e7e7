/*
 * Turns ExoPlayer state changes and errors for one PlaySession into status messages for JavaScript
 * through PlayerBridge. Each callback checks the session's id against PlayerBridge.sessionId, so a
 * player from an earlier play call stays silent. On error the player is released before that
 * check, so even an outdated session frees its resources.
 */
package com.melvotro.nativeplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

final class ExoPlayerListener implements Player.Listener {
    final PlayerBridge.PlaySession session;

    ExoPlayerListener(PlayerBridge.PlaySession session) {
        this.session = session;
    }

    @Override
    public final void onPlaybackStateChanged(@Player.State int playbackState) {
        if (session.sessionId != PlayerBridge.sessionId) return;
        PlayerBridge.logger.info("onPlaybackStateChanged", "state: " + playbackState);
        // Setting started lets reportProgress read position and duration from the player; the
        // immediate report avoids waiting up to 80 ms for the next timer tick.
        if (playbackState == Player.STATE_READY) {
            // 播放已开始
            session.started = true;
            PlayerBridge.reportProgress(session); // 发送一次进度，让界面更新ui停止转圈圈
        } else if (playbackState == Player.STATE_ENDED) {
            // 播放结束
            PlayerBridge.releasePlayer(session, "播放结束时");
            PlayerBridge.sendStatus(session, "ended", 0, null);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException error) {
        // 播放出错
        PlayerBridge.releasePlayer(session, "播放出错时");
        if (session.sessionId != PlayerBridge.sessionId) return;
        PlayerBridge.logger.error("onPlayerError", "播放错误：[" + error.errorCode + " " + error.getErrorCodeName() + "]" + error.toString());
        JSONObject data = new JSONObject();
        data.put("message", error.getErrorCodeName().replace("ERROR_CODE_", ""));
        // Only an unsupported container maps to fileNotSupport with errLevel 2; every other code
        // is a generic error with errLevel 3. The message drops the ERROR_CODE_ prefix, e.g.
        // ERROR_CODE_IO_FILE_NOT_FOUND becomes IO_FILE_NOT_FOUND.
        boolean notSupported = error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED;
        String type = notSupported ? "fileNotSupport" : "error";
        PlayerBridge.sendStatus(session, type, notSupported ? 2 : 3, data);
    }

}
