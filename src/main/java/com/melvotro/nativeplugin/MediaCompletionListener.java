/*
 * Handles MediaPlayer completion for one session: the player and decoder are released in every
 * case, but the ended status is sent only while the session's id still equals
 * PlayerBridge.sessionId.
 */
package com.melvotro.nativeplugin;

import android.media.MediaPlayer;

final class MediaCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlayerBridge.PlaySession session;

    MediaCompletionListener(PlayerBridge.PlaySession session) {
        this.session = session;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        PlayerBridge.releasePlayer(session, "播放结束时");
        if (this.session.sessionId != PlayerBridge.sessionId) return;
        PlayerBridge.logger.info("onPlayerCompletion", "");
        PlayerBridge.sendStatus(this.session, "ended", 0, null);
    }
}
