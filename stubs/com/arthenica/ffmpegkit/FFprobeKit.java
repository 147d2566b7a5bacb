/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

public class FFprobeKit {
    public static MediaInformationSession getMediaInformationAsync(String path, final MediaInformationSessionCompleteCallback completeCallback) {
        final MediaInformationSession session = new MediaInformationSession(new String[]{"-v", "error", "-hide_banner",
                "-print_format", "json", "-show_format", "-show_streams", "-show_chapters", "-i", path});
        FFmpegKitConfig.asyncExecute(new Runnable() {
            @Override
            public void run() {
                session.execute("/usr/bin/ffprobe", null);
                if (completeCallback != null) completeCallback.apply(session);
            }
        });
        return session;
    }
}
