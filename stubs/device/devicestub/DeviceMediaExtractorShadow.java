// Stand-in for the device's MediaExtractor (see DeviceMedia): gives the file's first audio track
// as an audio/raw track of its real sample rate and channel count, whose samples are its PCM.
package devicestub;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Map;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractorShadow extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(String path) {
        feed(DataSource.toDataSource(path), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        feed(DataSource.toDataSource(context, uri, headers), uri.toString());
        super.setDataSource(context, uri, headers);
    }

    private static void feed(DataSource dataSource, String source) {
        File file = DeviceMedia.fileFor(source);
        MediaFormat format = DeviceMedia.audioFormat(DeviceMedia.probe(file));
        if (format != null) addTrack(dataSource, format, DeviceMedia.pcm(file));
    }
}
