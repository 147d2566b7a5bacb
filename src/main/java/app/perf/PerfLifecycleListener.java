/*
 * Implements the a_3 callback so that every call to a() calls PerfManager.onForeground.
 */
package app.perf;

public final class PerfLifecycleListener implements com.google.firebase.perf.application.a_2.a_3 {
    public PerfLifecycleListener() {
    }

    @Override
    public void a() {
        PerfManager.onForeground();
    }
}
