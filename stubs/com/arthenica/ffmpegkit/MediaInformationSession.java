/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

import org.json.JSONObject;

public class MediaInformationSession extends AbstractSession {
    private MediaInformation mediaInformation;

    MediaInformationSession(String[] arguments) {
        super(arguments);
    }

    /** Parses ffprobe's JSON; left null when the output holds none. */
    @Override
    protected void complete() {
        String out = getOutput();
        int start = out.indexOf('{');
        int end = out.lastIndexOf('}');
        if (start < 0 || end < start) return;
        try {
            mediaInformation = new MediaInformation(new JSONObject(out.substring(start, end + 1)));
        } catch (Exception e) {
            mediaInformation = null;
        }
    }

    public MediaInformation getMediaInformation() {
        return mediaInformation;
    }
}
