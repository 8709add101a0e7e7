/*
 * Builds ExoPlayer renderers whose audio sink runs a single PlayerAudioProcessor for the given
 * session, so each decoded PCM buffer passes through it and is copied out for JavaScript on its
 * way to playback. The float-output, playback-params and offload flags given to buildAudioSink are
 * not used.
 */
package com.melvotro.nativeplugin;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

final class PlayerRenderersFactory extends DefaultRenderersFactory {
    final PlayerBridge.PlaySession session;

    PlayerRenderersFactory(Context context, PlayerBridge.PlaySession session) {
        super(context);
        this.session = session;
    }

    @Override
    protected final AudioSink buildAudioSink(Context context,
                                             boolean enableFloatOutput,
                                             boolean enableAudioTrackPlaybackParams,
                                             boolean enableOffload) {
        return new DefaultAudioSink.Builder()
                .setAudioProcessors(new AudioProcessor[]{
                        // 加入新的处理器采集pcm数据
                        new PlayerBridge.PlayerAudioProcessor(session)
                })
                .build();
    }

}
