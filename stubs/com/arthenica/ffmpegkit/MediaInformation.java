/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MediaInformation {
    private final JSONObject jsonObject;

    public MediaInformation(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** Duration in seconds as ffprobe prints it ("12.345000"), or null. */
    public String getDuration() {
        JSONObject format = jsonObject.optJSONObject("format");
        return format == null || !format.has("duration") ? null : format.optString("duration");
    }

    public List<StreamInformation> getStreams() {
        List<StreamInformation> list = new ArrayList<>();
        JSONArray streams = jsonObject.optJSONArray("streams");
        if (streams != null) {
            for (int i = 0; i < streams.length(); i++) {
                list.add(new StreamInformation(streams.optJSONObject(i)));
            }
        }
        return list;
    }
}
