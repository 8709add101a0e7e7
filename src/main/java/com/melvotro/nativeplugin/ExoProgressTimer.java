/*
 * Polls an ExoPlayer session every 80 ms on PlayerBridge's worker handler, sending a progress
 * report unless the session is paused. It stops rescheduling once the player is released or a
 * newer play call changes PlayerBridge.sessionId; an exception is only logged, and the timer
 * reschedules.
 */
package com.melvotro.nativeplugin;

final class ExoProgressTimer implements Runnable {
    final PlayerBridge.PlaySession session;

    ExoProgressTimer(PlayerBridge.PlaySession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            if (session.exoPlayer == null || session.sessionId != PlayerBridge.sessionId)
                return;
            if (!session.paused) {//ui暂停，则什么也不做
                // 播放进度
                PlayerBridge.reportProgress(session);
            }
            PlayerBridge.handler.postDelayed(this, 80);
        } catch (Exception e) {
            try {
                PlayerBridge.logger.error("播放器定时器", "执行异常：" + e.toString());
                PlayerBridge.handler.postDelayed(this, 80);
            } catch (Exception ignore) {
            }
        }
    }
}
