package app.recover;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * This class listens to a directory recursively to get events of file create/move/delete
 */
public class DirectoryObserver extends FileObserver {

    private FileEventListener listener;
    String rootPath;
    int eventMask;

    public interface FileEventListener {
        void onFileCreated(String path);
        void onFileDeleted(String path);
        void onLogEvent(String event, String key, String value);
    }

    /** Observers of the watched directories **/
    List<ChildObserver> children;
    /** A lock for thread safe access to `children` **/
    private Object lock = new Object();

    public DirectoryObserver(String path, FileEventListener listener) {
        // The full mask is needed; onEvent then filters it down to delete, create and move-in.
        this(path, FileObserver.ALL_EVENTS, listener);
        this.listener = listener;
    }

    @Override protected void finalize() {
        super.finalize();
    }

    /**
     * A simple class extending FileObserver to
     * keep track of the actual path the event happened
     * for recursive watching
     */
    private class ChildObserver extends FileObserver {
        private String path;

        public ChildObserver(String path, int mask) {
            super(path, mask);
            this.path = path;
        }

        @Override protected void finalize() {
            super.finalize();
        }

        @Override
        public void onEvent(int event, String pathname) {
            // Child events carry only a name relative to their dir, so the dir is prefixed to give
            // a full path.
            String newPath = path + "/" + pathname;
            DirectoryObserver.this.onEvent(event, newPath);
        }

        @Override
        public void stopWatching() {
            super.stopWatching();
        }
    }

    /**
     * Forwards deletes, creates and moves into a watched directory to the listener.
     */
    @Override
    public void onEvent(int event, final String path) {
        // Masking removes flag bits such as IN_ISDIR, so directory creates still match CREATE.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.DELETE:
                listener.onFileDeleted(path);
                break;
            case FileObserver.CREATE:
            case FileObserver.MOVED_TO:
                listener.onFileCreated(path);
                break;
        }
    }

    /**
     * Start watching for events recursively
     */
    @Override
    public void startWatching() {
        synchronized (lock) {
            listener.onLogEvent("recover_start_watching", "", "");
            // Calling this again while running does nothing; stopWatching must be called first.
            if (children != null)
                return;
            children = new ArrayList<>();
            Stack<String> stack = new Stack<String>();
            stack.push(rootPath);

            // Iterative depth-first walk over all subdirectories, including the root itself.
            while (!stack.empty()) {
                String parent = stack.pop();
                children.add(new ChildObserver(parent, eventMask));
                File path = new File(parent);
                File[] files = path.listFiles();
                // Dirs that cannot be listed are still watched but not descended into.
                if(files == null) continue;
                for (int i = 0; i < files.length; ++i) {
                    if(files[i].isDirectory() && !files[i].getName().equals(".") && !files[i].getName().equals("..")) {
                        stack.push(files[i].getPath());
                    }
                }
            }
            for (int i = 0; i < children.size(); i++) {
                children.get(i).startWatching();
            }
        }
    }

    /**
     * Stop watching for events recursively
     */
    @Override
    public void stopWatching() {
        synchronized (lock) {
            listener.onLogEvent("recover_stop_watching", "", "");
            if (children == null)
                return;
            for (int i=0;i<children.size();++i)
                children.get(i).stopWatching();
            children.clear();
            // Setting this to null allows a later startWatching to rebuild the tree.
            children=null;
        }
    }

    /**
     * Create a new File Observer for the directory
     * by specifying the event mask for the same
     */
    public DirectoryObserver(String path, int mask, FileEventListener listener) {
        super(path, mask);
        rootPath = path;
        eventMask = mask;
        this.listener = listener;
    }
}
