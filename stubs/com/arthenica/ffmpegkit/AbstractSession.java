/*
 * Stand-in for ffmpeg-kit (com.arthenica:ffmpeg-kit, retired; its binaries are no longer served).
 * Runs the same command lines through the host's /usr/bin/ffmpeg and /usr/bin/ffprobe.
 */
package com.arthenica.ffmpegkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractSession {
    protected final String[] arguments;
    protected final StringBuffer output = new StringBuffer();
    protected volatile SessionState state = SessionState.CREATED;
    protected volatile ReturnCode returnCode;
    protected volatile String failStackTrace;

    protected AbstractSession(String[] arguments) {
        this.arguments = arguments;
    }

    /** Runs the binary with the arguments; the output (stdout and stderr) is kept and passed on line by line. */
    void execute(String binary, LogCallback logCallback) {
        state = SessionState.RUNNING;
        try {
            List<String> cmd = new ArrayList<>();
            cmd.add(binary);
            cmd.addAll(Arrays.asList(arguments));
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(new File("/dev/null")).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                if (logCallback != null) logCallback.apply(new Log());
            }
            returnCode = new ReturnCode(process.waitFor());
            complete();
            state = SessionState.COMPLETED;
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            failStackTrace = sw.toString();
            state = SessionState.FAILED;
        }
    }

    /** Called after the process ended, before the completion callback. */
    protected void complete() {
    }

    public SessionState getState() {
        return state;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getFailStackTrace() {
        return failStackTrace;
    }

    public String getOutput() {
        return output.toString();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{arguments=" + Arrays.toString(arguments) + ", state=" + state
                + ", returnCode=" + returnCode + ", failStackTrace='" + failStackTrace + "'}";
    }
}
