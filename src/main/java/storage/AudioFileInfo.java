package storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import w7.SoundCache;

/**
 * A file or folder of the browser: either a plain File or a document of a granted SAF tree.
 * The last-modified time is read when the object is made and again by refresh(). A document's
 * kind (file or folder) is read once, when the object is made, as each read is a provider query.
 */
public class AudioFileInfo {
    private File file;
    private DocumentFile document;
    private final String name;
    private boolean directory;
    private boolean regularFile;
    private String path;
    private long modifiedTime;

    /** An entry with only a name (no file behind it), e.g. the sample list of the empty browser. */
    public AudioFileInfo(String name, boolean directory) {
        this.name = name;
        this.directory = directory;
        this.regularFile = !directory;
        this.path = name;
    }

    private AudioFileInfo(File file) {
        this.file = file;
        this.name = file.getName();
        this.path = file.getPath();
        this.modifiedTime = file.lastModified();
    }

    private AudioFileInfo(DocumentFile document, String path) {
        this.document = document;
        this.name = document.getName();
        this.directory = document.isDirectory();
        this.regularFile = document.isFile();
        this.path = path;
        this.modifiedTime = document.lastModified();
    }

    public static AudioFileInfo fromFile(File file) {
        return new AudioFileInfo(file);
    }

    /** A file:// uri, or a SAF tree/document uri. */
    public static AudioFileInfo fromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new AudioFileInfo(new File(uri.getPath()));
        }
        DocumentFile doc = DocumentFile.fromTreeUri(context, uri);
        return doc == null ? null : new AudioFileInfo(doc, audio.FileUtils.uriToPath(uri));
    }

    /** A SAF document, known to the browser under path. */
    public static AudioFileInfo fromDocument(DocumentFile document, String path) {
        return new AudioFileInfo(document, path);
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        if (document != null) return document.getUri();
        return Uri.fromFile(file != null ? file : new File(name));
    }

    public boolean isDirectory() {
        return file != null ? file.isDirectory() : directory;
    }

    public boolean isFile() {
        return file != null ? file.isFile() : regularFile;
    }

    public boolean isValid() {
        return file != null ? file.exists() : document != null && document.exists();
    }

    public boolean canDelete() {
        return file != null ? file.canWrite() : document != null && document.canWrite();
    }

    public boolean delete() {
        return file != null ? file.delete() : document != null && document.delete();
    }

    public AudioFileInfo[] listChildren() {
        if (file != null) {
            File[] files = file.listFiles();
            if (files == null) return new AudioFileInfo[0];
            AudioFileInfo[] children = new AudioFileInfo[files.length];
            for (int i = 0; i < files.length; i++) children[i] = new AudioFileInfo(files[i]);
            return children;
        }
        if (document != null) {
            DocumentFile[] docs = document.listFiles();
            AudioFileInfo[] children = new AudioFileInfo[docs.length];
            for (int i = 0; i < docs.length; i++) children[i] = new AudioFileInfo(docs[i], path + "/" + docs[i].getName());
            return children;
        }
        return new AudioFileInfo[0];
    }

    /** The child with this name, or null. */
    public AudioFileInfo child(String childName) {
        if (file != null) {
            File f = new File(file, childName);
            return f.exists() ? new AudioFileInfo(f) : null;
        }
        if (document != null) {
            DocumentFile d = document.findFile(childName);
            return d == null ? null : new AudioFileInfo(d, path + "/" + childName);
        }
        return null;
    }

    /** True for a folder holding at least one .opus/.mp3/.m4a/.wav file. */
    public boolean hasAudio() {
        for (AudioFileInfo f : listChildren()) {
            String n = f.getName();
            if (n != null && f.isFile() && (n.endsWith(".opus") || n.endsWith(".mp3") || n.endsWith(".m4a") || n.endsWith(".wav")))
                return true;
        }
        return false;
    }

    /** Last-modified time as read when this object was made or last refreshed. */
    public long getModifiedTime() {
        return modifiedTime;
    }

    /** Last-modified time on disk now (fromDisk), else the one read before. */
    public long getExpectedTime(boolean fromDisk) {
        if (!fromDisk) return modifiedTime;
        return file != null ? file.lastModified() : document != null ? document.lastModified() : modifiedTime;
    }

    /** Keeps this folder in SoundCache under its path. */
    public void register() {
        SoundCache.put(path, this);
    }

    public void refresh() {
        modifiedTime = getExpectedTime(true);
    }

    @Override
    public String toString() {
        return getUri().toString();
    }
}
