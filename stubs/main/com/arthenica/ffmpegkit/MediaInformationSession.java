// Stand-in for FFmpegKit (no longer served): an ffprobe run whose JSON output describes a file.
package com.arthenica.ffmpegkit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class MediaInformationSession extends AbstractSession {
    MediaInformationSession(String path) {
        super("ffprobe", new String[]{"-v", "error", "-hide_banner", "-print_format", "json", "-show_format", "-show_streams", "-i", path});
    }

    /** null when ffprobe could not read the file. */
    public MediaInformation getMediaInformation() {
        if (!ReturnCode.isSuccess(getReturnCode())) return null;
        try {
            JSONObject format = JSON.parseObject(output.toString()).getJSONObject("format");
            return format == null ? null : new MediaInformation(format);
        } catch (Exception ex) {
            return null;
        }
    }
}
