/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public static boolean isSuccess(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == SUCCESS;
    }

    public static boolean isCancel(ReturnCode returnCode) {
        return returnCode != null && returnCode.value == CANCEL;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
