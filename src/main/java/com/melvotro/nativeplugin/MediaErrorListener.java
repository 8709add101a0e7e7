/*
 * Handles MediaPlayer errors for one session by releasing its resources and, if the session is
 * still current, sending an error status with errLevel 3 and a name taken from the extra code.
 */
package com.melvotro.nativeplugin;

import android.media.MediaPlayer;

import com.alibaba.fastjson.JSONObject;

final class MediaErrorListener implements MediaPlayer.OnErrorListener {
    final PlayerBridge.PlaySession session;

    MediaErrorListener(PlayerBridge.PlaySession session) {
        this.session = session;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        PlayerBridge.releasePlayer(session, "播放出错时");
        if (this.session.sessionId != PlayerBridge.sessionId) return true;
        String errorName;
        if (extra == MediaPlayer.MEDIA_ERROR_IO) {
            errorName = "ERROR_IO";
        } else if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
            errorName = "MEDIA_UNSUPPORTED";
        } else if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
            errorName = "MEDIA_MALFORMED";
        } else {
            // Any other code keeps its number, e.g. an extra of 5 becomes ERROR[5].
            errorName = "ERROR[" + extra + "]";
        }
        PlayerBridge.logger.error("onPlayerError", "播放错误：[" + what + " " + extra + "]" + errorName);
        JSONObject data = new JSONObject();
        data.put("message", errorName);
        PlayerBridge.sendStatus(session, "error", 3, data);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener and no ended status follows the error.
        return true;
    }
}
