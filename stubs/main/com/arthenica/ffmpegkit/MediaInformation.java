// Stand-in for FFmpegKit (no longer served): the "format" part of ffprobe's JSON for a file.
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSONObject;

public class MediaInformation {
    private final JSONObject format;

    MediaInformation(JSONObject format) {
        this.format = format;
    }

    public String getFilename() {
        return format.getString("filename");
    }

    public String getFormat() {
        return format.getString("format_name");
    }

    public String getDuration() {
        return format.getString("duration");
    }

    public String getSize() {
        return format.getString("size");
    }

    public String getBitrate() {
        return format.getString("bit_rate");
    }
}
