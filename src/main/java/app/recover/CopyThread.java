package app.recover;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Gives each delayed copy its own looper thread. The copy quits the looper, so the thread ends
 * after it.
 */
class CopyThread extends Thread {
    final RecoverListener listener;
    final String fileName;
    final String path;
    final String sourcePath;
    final File file;
    /**
     * sourcePath is the possibly uri-form source used for copying. path is the original file path
     * used for type checks.
     */
    CopyThread(RecoverListener listener, String fileName, String sourcePath, File file, String path) {
        this.listener = listener;
        this.fileName = fileName;
        this.sourcePath = sourcePath;
        this.file = file;
        this.path = path;
    }

    @Override
    public void run() {
        Looper.prepare();
        // 4000 ms gives the writer time to finish the file.
        new Handler().postDelayed(new CopyRunnable(this), 4000);
        Looper.loop();
    }
}
