// Stand-in for the device's MediaStore provider (authority "media"): lists the audio and video
// files of the storage folder and opens their content. A file's id comes from its path within the
// storage folder, so it keeps that id in every run.
package devicestub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class MediaStoreProvider extends ContentProvider {
    static File root;
    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr", "wma", "ape");
    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "webm", "3gp", "avi", "mov");
    private static final String[] COLUMNS = {"_id", "_size", "_data", "_display_name"};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** 48 bits of the MD5 of the file's path within the storage folder. */
    private static long idOf(File file) {
        String path = file.getAbsolutePath().substring(root.getAbsolutePath().length());
        return UUID.nameUUIDFromBytes(path.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() >>> 16;
    }

    /** The library's files of the URI's collection ("audio", "video", or both for "file"). */
    private static List<File> collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String type = segments.size() > 1 ? segments.get(1) : "";
        List<File> files = new ArrayList<>();
        walk(root, type, files);
        return files;
    }

    private static void walk(File dir, String type, List<File> into) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            if (child.isDirectory()) {
                walk(child, type, into);
            } else if (("audio".equals(type) || "file".equals(type)) && AUDIO.contains(ext)
                    || ("video".equals(type) || "file".equals(type)) && VIDEO.contains(ext)) {
                into.add(child);
            }
        }
    }

    /** The file behind content://media/external/{audio,video}/media/ID, or null. */
    static File fileFor(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 4) return null;
        for (File file : collection(uri)) {
            if (String.valueOf(idOf(file)).equals(segments.get(3))) return file;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(3) : null;
        if ("_id=?".equals(selection) && selectionArgs != null && selectionArgs.length > 0) id = selectionArgs[0];
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : collection(uri)) {
            if (id != null && !id.equals(String.valueOf(idOf(file)))) continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case "_id": row[i] = idOf(file); break;
                    case "_size": row[i] = file.length(); break;
                    case "_data": row[i] = file.getAbsolutePath(); break;
                    case "_display_name": row[i] = file.getName(); break;
                    default: row[i] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
