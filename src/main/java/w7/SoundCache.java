/*
 * Maps folder paths to their AudioFileInfo objects across the process. Null keys and values are
 * skipped because ConcurrentHashMap rejects them, and nothing here removes an entry.
 */
package w7;

import java.util.concurrent.ConcurrentHashMap;

import storage.AudioFileInfo;

/** Cache of opened folders by path; AudioFileInfo.register() adds an entry. */
public class SoundCache {
    private static final ConcurrentHashMap<String, AudioFileInfo> cache = new ConcurrentHashMap<>();

    public static AudioFileInfo getCached(String path) {
        // A null path returns null instead of throwing.
        if (path == null) return null;
        return cache.get(path);
    }

    public static void put(String path, AudioFileInfo info) {
        if (path != null && info != null) cache.put(path, info);
    }
}
