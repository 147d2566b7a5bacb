/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

public class FFmpegKit {
    public static FFmpegSession executeAsync(final String command, final FFmpegSessionCompleteCallback completeCallback,
                                             final LogCallback logCallback, final StatisticsCallback statisticsCallback) {
        final FFmpegSession session = new FFmpegSession(FFmpegKitConfig.parseArguments(command));
        FFmpegKitConfig.asyncExecute(new Runnable() {
            @Override
            public void run() {
                session.execute("/usr/bin/ffmpeg", logCallback);
                if (completeCallback != null) completeCallback.apply(session);
            }
        });
        return session;
    }
}
