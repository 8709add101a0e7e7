/*
 * Runs on its own thread to build a PcmDecoder for a MediaPlayer session and decode the whole file
 * into its temp PCM file; the work is skipped if a newer play call has already replaced the
 * session. On failure it logs the stack trace, records a PCM error on the session and sends a
 * progress report, which carries that error to JavaScript as pcmErr.
 */
package com.melvotro.nativeplugin;

import java.io.PrintWriter;
import java.io.StringWriter;

final class PcmDecodeTask implements Runnable {
    final PlayerBridge.PlaySession session;
    final PluginCore.ApiRequest request;

    PcmDecodeTask(PlayerBridge.PlaySession session, PluginCore.ApiRequest request) {
        this.session = session;
        this.request = request;
    }

    @Override
    public final void run() {
        try {
            if (session.sessionId == PlayerBridge.sessionId) {
                session.decoder = new PlayerBridge.PcmDecoder(this.request.api.context, session);
                session.decoder.decodeAudio();
            }
        } catch (Exception e) {
            try {
                if (session.sessionId == PlayerBridge.sessionId) {
                    StringWriter stackWriter = new StringWriter();
                    e.printStackTrace(new PrintWriter(stackWriter));
                    PlayerBridge.logger.error("MediaPlayerDecode", "发生异常：" + stackWriter.toString());
                    // A reason already set, such as decodeAudio's unsupported-codec message, is
                    // kept rather than overwritten.
                    if (session.pcmError.length() == 0) {
                        session.pcmError = "音频解码异常：" + e.getMessage() + "，" + session.describeSource();
                    }
                    PlayerBridge.reportProgress(session);
                }
            } catch (Exception ignore) {
            }
        }
    }
}
