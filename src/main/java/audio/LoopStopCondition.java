package audio;

/**
 * Thread-safe stop flag shared by the UI and a running LoopPlayer: set(true) asks the loop to stop.
 */
public class LoopStopCondition {
    private volatile boolean stop;

    public LoopStopCondition(Boolean stop) {
        this.stop = stop != null && stop;
    }

    public void set(boolean stop) {
        this.stop = stop;
    }

    public boolean shouldStop() {
        return stop;
    }
}
