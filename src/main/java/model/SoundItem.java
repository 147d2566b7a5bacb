/*
 * Holds one sound's display name, file path and bundled flag; the file uri and the MIME type are
 * worked out from the path on each call, and items sort by name ignoring case.
 */
package model;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/** One sound of the store: a user file or a bundled ("internal") one. Sorted by name. */
public class SoundItem implements Comparable<SoundItem> {
    /**
     * The only field that can change: renaming an item already in a sorted list changes its place
     * in the order.
     */
    private String name;
    private final String path;
    private final boolean internal;

    public SoundItem(String name, String path) {
        this(name, path, false);
    }

    public SoundItem(String name, String path, boolean internal) {
        this.name = name;
        this.path = path;
        this.internal = internal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public boolean isInternal() {
        return internal;
    }

    public Uri getFileUri() {
        return Uri.fromFile(new File(path));
    }

    public String getMimeType() {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase()) : null;
        return type != null ? type : "audio/*";
    }

    @Override
    public int compareTo(SoundItem other) {
        return name.compareToIgnoreCase(other.name);
    }
}
