package audio;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import net.valbenor.sounds.SoundsApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import files.FileCopier;
import storage.AudioFileInfo;

/**
 * Path helpers for plain files and for documents of the granted SAF tree. Browser paths are
 * absolute file paths, or paths relative to the external storage root for SAF documents.
 */
public class FileUtils {

    /** Makes sure the app's temp folder exists. */
    public static void init(Context context) {
        new File(getTempDirPath(context)).mkdirs();
    }

    /** The app's own folder for temporary copies; ends with "/". */
    public static String getTempDirPath(Context context) {
        return context.getFilesDir().getPath() + "/";
    }

    public static String getCacheDir(Context context) {
        return context.getCacheDir().getPath();
    }

    /** First folder the browser shows: the granted tree, else the app's media folder. */
    public static String getDefaultDirectory(Context context) {
        if (SoundsApplication.getLastUri() != null) return uriToPath(SoundsApplication.getLastUri());
        return context.getExternalMediaDirs()[0].getPath();
    }

    /** URL-decoded form of a uri string. */
    public static String decodePath(String uriString) {
        return Uri.decode(uriString);
    }

    /**
     * Path of a file or SAF uri string, or of a path: SAF uris give the path relative to the
     * external storage root; file paths stay absolute when full, else lose the storage root prefix.
     */
    public static String formatPath(String path, boolean full) {
        if (path == null) return "";
        String p = path;
        if (p.startsWith("content://")) {
            p = Uri.decode(p);
            int colon = p.lastIndexOf(':');
            if (colon > p.indexOf("://")) p = p.substring(colon + 1);
        } else if (p.startsWith("file://")) {
            p = Uri.decode(p.substring("file://".length()));
        }
        String root = Environment.getExternalStorageDirectory().getPath();
        if (!full && p.startsWith(root)) {
            p = p.substring(root.length());
            if (p.startsWith("/")) p = p.substring(1);
        }
        return p;
    }

    public static String uriToPath(Uri uri) {
        return uri == null ? "" : formatPath(uri.toString(), true);
    }

    /** A file uri with its escapes (%20...) decoded, so its path is the real file path. */
    public static Uri resolveUri(Uri uri) {
        return Uri.parse(Uri.decode(uri.toString()));
    }

    public static String parentDir(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = p.lastIndexOf('/');
        return slash > 0 ? p.substring(0, slash) : slash == 0 ? "/" : "";
    }

    /** Last path segment, with its extension. */
    public static String getBaseName(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** Extension with its dot (".opus"), or "". */
    public static String getExtension(String path) {
        String name = getBaseName(path);
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * The file or folder at path: inside the tree when one is granted (null when it isn't there),
     * else the plain file.
     */
    public static AudioFileInfo findAudioFile(Uri tree, String path, Context context) {
        String abs = formatPath(path, true);
        File file = abs.startsWith("/") ? new File(abs) : new File(Environment.getExternalStorageDirectory(), abs);
        if (tree == null) return AudioFileInfo.fromFile(file);
        String rel = formatPath(path, false);
        while (rel.startsWith("/")) rel = rel.substring(1);
        while (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        String treeId = DocumentsContract.getTreeDocumentId(tree);
        String volume = treeId.substring(0, treeId.indexOf(':') + 1);
        DocumentFile doc = DocumentFile.fromTreeUri(context, DocumentsContract.buildDocumentUriUsingTree(tree, volume + rel));
        if (doc != null && doc.exists()) return AudioFileInfo.fromDocument(doc, path);
        return file.exists() ? AudioFileInfo.fromFile(file) : null;
    }

    /** Copies a content/file uri to dstPath. */
    public static void copyToFile(Uri src, String dstPath, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(src);
        if (in == null) throw new IOException("Cannot open " + src);
        try (InputStream is = in) {
            FileCopier.copy(is, new File(dstPath));
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static void delete(String path) {
        deleteRecursive(new File(path));
    }

    private static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteRecursive(c);
        }
        f.delete();
    }
}
