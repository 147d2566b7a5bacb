/*
 * Wraps native audio decoding. The constructor stores the Context and builds a SoundPlayer from
 * it. Each decodeAudio call creates a new AudioDecoder and returns its int result unchanged.
 */
package app.sounds;

import android.content.Context;

import audio.SoundPlayer;

import net.valbenor.sounds.ndk.AudioDecoder;

public class AudioConverter {

    public boolean enabled = false;

    private Context context;
    private SoundPlayer soundPlayer = null;

    public AudioConverter(Context context) {
        this.context = context;
        this.soundPlayer = new SoundPlayer(context);
    }

    public int decodeAudio(String encodedPath, String outputPath) {
        return new AudioDecoder().decode(encodedPath, outputPath);
    }

}
