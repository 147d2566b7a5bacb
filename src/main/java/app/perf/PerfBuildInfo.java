/*
 * Holds fixed build constants: a debug flag set to false in a static block, plus version and SDK
 * name strings.
 */
package app.perf;

public final class PerfBuildInfo {
    public static final Boolean debugEnabled;
    public static final String VERSION_NAME = "20.0.6";
    public static final String SDK_NAME = "FIREPERF";

    static {
        debugEnabled = false;
    }
}
