/*
 * Static one-line helpers that wrap platform constructors and one field write, so callers reach
 * newer Android APIs through a single call. They cover ExifInterface from a descriptor or stream,
 * audio-focus and media-metrics builders, and a bitmap's preferred color space; none keeps state.
 */
package com.alipay.sdk.m.platform;

import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.ExifInterface;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;

public final /* synthetic */ class b$$ExternalSyntheticApiModelOutline0 {
    /**
     * Throws IOException when the image data behind the descriptor can't be read, as the
     * ExifInterface constructor does.
     */
    public static /* synthetic */ ExifInterface m(FileDescriptor fileDescriptor) throws IOException {
        return new ExifInterface(fileDescriptor);
    }

    public static /* synthetic */ ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static /* synthetic */ void m_7() {
    }

    /**
     * The int is the focus gain, passed straight to AudioFocusRequest.Builder.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * Starts a new builder from the settings of an existing request.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ NetworkEvent.Builder m() {
        return new NetworkEvent.Builder();
    }

    public static /* synthetic */ PlaybackErrorEvent.Builder m_3() {
        return new PlaybackErrorEvent.Builder();
    }

    public static /* synthetic */ PlaybackMetrics.Builder m_4() {
        return new PlaybackMetrics.Builder();
    }

    public static /* synthetic */ PlaybackStateEvent.Builder m_5() {
        return new PlaybackStateEvent.Builder();
    }

    /**
     * The int is the track type handed to TrackChangeEvent.Builder.
     */
    public static /* synthetic */ TrackChangeEvent.Builder m_6(int i) {
        return new TrackChangeEvent.Builder(i);
    }

    /**
     * Mutates the caller's options in place, so the next decode with them targets this color
     * space; nothing is returned.
     */
    public static /* synthetic */ void m(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }
}
