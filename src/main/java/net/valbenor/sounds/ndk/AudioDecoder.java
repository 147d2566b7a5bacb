/*
 * Hands a source path and a destination path to a native routine from the AudioDecoder library and
 * returns its int result unchanged.
 */
package net.valbenor.sounds.ndk;

public class AudioDecoder {

    static{
        try {
            System.loadLibrary("AudioDecoder");
        } catch (Exception e) {
        }
    }

    public int decode(String path, String dest){
        return opusM4a(path, dest);
    }

    private native static int opusM4a(String path, String dest);

}
