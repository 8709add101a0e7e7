// Stand-in for the device's MediaMetadataRetriever (see DeviceMedia): tells Robolectric's shadow
// the file's metadata when a source is set, and gives its cover and frames.
package devicestub;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetrieverShadow extends ShadowMediaMetadataRetriever {
    private File file;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        feed(DataSource.toDataSource(path), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        feed(DataSource.toDataSource(context, uri), uri.toString());
        super.setDataSource(context, uri);
    }

    /** Throws as the device does for a file it cannot read. */
    private void feed(DataSource dataSource, String source) {
        file = DeviceMedia.fileFor(source);
        DeviceMedia.Probe probe = DeviceMedia.probe(file);
        if (probe == null) throw new IllegalArgumentException("cannot read " + source);
        addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(probe.durationMs));
        put(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, probe.tags.getString("title"));
        put(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, probe.tags.getString("artist"));
        put(dataSource, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, probe.tags.getString("album_artist"));
        put(dataSource, MediaMetadataRetriever.METADATA_KEY_AUTHOR, probe.tags.getString("author"));
        put(dataSource, MediaMetadataRetriever.METADATA_KEY_WRITER, probe.tags.getString("composer"));
        if (probe.hasVideo) {
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(probe.width));
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(probe.height));
            addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(probe.rotation));
        }
    }

    private static void put(DataSource dataSource, int key, String value) {
        if (value != null) addMetadata(dataSource, key, value);
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return DeviceMedia.cover(file);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        // The option argument is ignored in this stub, which asks ffmpeg for the frame at the
        // given time. Android's MediaMetadataRetriever uses option to choose the frame: the
        // nearest sync frame before, after or closest to that time, or the closest frame of any
        // kind.
        return DeviceMedia.frame(file, timeUs);
    }
}
