package playback;

/**
 * Speed and pitch controls of a fragment's player, used by MainActivity's settings bars.
 */
public interface PlaybackControls {
    float getPlaybackSpeedLevel(float speed);

    void setPlaybackSpeed(float speed);

    float getPitchLevel(float pitch);

    void setPitchLevel(float pitch);
}
