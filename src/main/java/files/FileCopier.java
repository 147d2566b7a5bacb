package files;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File copy and file-name helpers. */
public class FileCopier {

    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        }
    }

    /** Copies a content/file Uri to destPath; false when it fails. */
    public static boolean copyToLocal(Uri src, String destPath, Context context) {
        try {
            audio.FileUtils.copyToFile(src, destPath, context);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void copy(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** "a/b/name.mp3" gives "name". */
    public static String getBaseName(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /** "name.mp3" gives "mp3" (no dot); "" when there is none. */
    public static String getExtension(String fileName) {
        String name = new File(fileName).getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }
}
