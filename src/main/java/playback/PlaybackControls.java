package playback;

/**
 * Speed and pitch ("volume level") controls of a fragment's player, used by MainActivity's settings bars.
 */
public interface PlaybackControls {
    float getPlaybackSpeedLevel(float speed);

    void setPlaybackSpeed(float speed);

    float getVolumeLevel(float pitch);

    void setVolumeLevel(float pitch);
}
