/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class StreamInformation {
    private final JSONObject jsonObject;

    public StreamInformation(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /** "sample_rate" of an audio stream ("48000"), or null. */
    public String getSampleRate() {
        return jsonObject.has("sample_rate") ? jsonObject.optString("sample_rate") : null;
    }
}
