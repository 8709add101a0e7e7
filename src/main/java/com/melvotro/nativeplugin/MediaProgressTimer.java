/*
 * Every 80 ms on the worker handler, while a MediaPlayer session is current and not paused, cuts
 * the PCM played since the last tick out of the decoder's mono 16-bit data and adds it to
 * pcmChunks. It then sends a progress report that carries the slice to JavaScript. Slicing stops
 * once a PCM error is recorded. The timer ends itself when the player is released or a newer play
 * call starts.
 */
package com.melvotro.nativeplugin;

final class MediaProgressTimer implements Runnable {
    final PlayerBridge.PlaySession session;

    MediaProgressTimer(PlayerBridge.PlaySession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            if (session.mediaPlayer == null || session.sessionId != PlayerBridge.sessionId)
                return;
            if (!session.paused) {//ui暂停，则什么也不做
                // 如果没有报错，则获取进度并返回给js
                if (session.pcmError.length() == 0) {
                    // 将缓存的pcm进行切片
                    int currentTime = session.mediaPlayer.getCurrentPosition();
                    if (currentTime > 0 && session.decoder != null) {
                        PlayerBridge.PcmDecoder decoder = session.decoder;
                        byte[] chunk = null;
                        // Slicing waits until the decoder has stored a sample rate of at least
                        // 2000. Only a forward step under 260 ms is sliced; a backward jump or a
                        // larger gap, as after a seek, just moves lastSeekMs. Positions are sample
                        // index times 2, e.g. at 44100 Hz from 1000 ms to 1080 ms: bytes 88200 to
                        // 95256, a 7056-byte chunk.
                        if (decoder.session.sampleRate >= 2000 && decoder.lastSeekMs < currentTime && currentTime - decoder.lastSeekMs < 260) {
                            int startMs = decoder.lastSeekMs;
                            int endMs = currentTime;
                            decoder.lastSeekMs = currentTime;
                            int startPos = (int) (startMs * 1.0 * decoder.session.sampleRate / 1000) * 2;
                            int endPos = (int) (endMs * 1.0 * decoder.session.sampleRate / 1000) * 2;
                            // The range is copied from the in-memory cache. If it lies outside the
                            // cache, loadCacheRange refills the cache from the temp file and the
                            // second pass retries. If the range is still missing because it is not
                            // decoded yet, this tick yields no chunk.
                            for (int i = 1; i <= 2; i++) {
                                // 如果不在缓存中，重新读写文件
                                if (endPos > decoder.cacheOffset + decoder.cacheLength || startPos < decoder.cacheOffset) {
                                    if (i == 2) {
                                        chunk = null;
                                        break;
                                    }
                                    decoder.loadCacheRange(startPos, endPos);
                                } else {
                                    chunk = new byte[endPos - startPos];
                                    System.arraycopy(decoder.cache, startPos - decoder.cacheOffset, chunk, 0, chunk.length);
                                    break;
                                }
                            }
                        } else {
                            decoder.lastSeekMs = currentTime;
                        }
                        if (chunk != null && chunk.length > 0)
                            session.pcmChunks.add(chunk);
                    }
                }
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
