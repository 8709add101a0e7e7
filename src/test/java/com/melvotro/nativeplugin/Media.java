/*
 * Builds, once per test run, a temporary storage folder under target with Music, Music/Album and
 * Movies holding short audio and video files made by the ffmpeg command, plus one text file;
 * storage() caches the folder in a static field, so every test class reads the same files.
 */
package com.melvotro.nativeplugin;

import java.io.File;
import java.nio.file.Files;

/** Small media made with Debian's ffmpeg, once for the run, in a storage folder of its own. */
final class Media {
    static File storage;

    static synchronized File storage() throws Exception {
        if (storage != null) return storage;
        File dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "storage").toFile();
        new File(dir, "Music/Album").mkdirs();
        new File(dir, "Movies").mkdirs();
        ffmpeg(dir, "-f lavfi -i sine=frequency=440:duration=3 -f lavfi -i color=c=red:s=64x48:d=1 -map 0:a -map 1:v -frames:v 1"
                + " -c:a libmp3lame -c:v mjpeg -disposition:v attached_pic -id3v2_version 3"
                + " -metadata title=SongTitle -metadata artist=SongArtist Music/song.mp3");
        ffmpeg(dir, "-f lavfi -i sine=duration=2 -c:a libmp3lame -metadata album_artist=AlbumArtist Music/Album/untitled.mp3");
        ffmpeg(dir, "-f lavfi -i sine=duration=0.5 Music/short.wav");
        ffmpeg(dir, "-f lavfi -i sine=frequency=300:duration=2 -ac 2 -ar 22050 Music/tone.wav");
        ffmpeg(dir, "-f lavfi -i testsrc=size=320x240:duration=2:rate=10 -c:v libx264 -pix_fmt yuv420p Movies/clip.mp4");
        ffmpeg(dir, "-i Movies/clip.mp4 -c copy -metadata:s:v rotate=90 Movies/rotated.mp4");
        Files.write(new File(dir, "Music/notes.txt").toPath(), "not media".getBytes());
        // Set only after every file is made, so a failed ffmpeg run leaves it null and the next
        // call builds a new folder.
        storage = dir;
        return dir;
    }

    static void ffmpeg(File dir, String args) throws Exception {
        // Arguments are split on single spaces, so no argument may contain one.
        Process p = new ProcessBuilder(("ffmpeg -v error -y " + args).split(" ")).directory(dir).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg failed: " + args);
    }
}
