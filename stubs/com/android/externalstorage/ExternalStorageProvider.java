// Stand-in for the system's external-storage documents provider (com.android.externalstorage, authority
// com.android.externalstorage.documents), which is part of the device, not of the app, and which Robolectric
// lacks. It serves one root, "primary", over a folder of this machine: the system property
// "externalstorage.root", or else Environment.getExternalStorageDirectory(). Document ids are the real ones:
// "primary:" + the path relative to that folder. It lists, reads, writes and deletes the real files.
// The host registers it (manifest of the system; here the start and the tests) with exported, grantUriPermissions
// and android.permission.MANAGE_DOCUMENTS as read and write permission, as DocumentsProvider requires.
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary";

    private static final String[] DEFAULT_ROOT_PROJECTION = new String[]{
            Root.COLUMN_ROOT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_AVAILABLE_BYTES};
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[]{
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File rootDir() {
        String root = System.getProperty("externalstorage.root");
        return root != null ? new File(root) : Environment.getExternalStorageDirectory();
    }

    private static String docIdForFile(File file) throws FileNotFoundException {
        String rootPath = rootDir().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (path.equals(rootPath)) {
            return ROOT_ID + ":";
        }
        if (!path.startsWith(rootPath + "/")) {
            throw new FileNotFoundException("Failed to find root that contains " + path);
        }
        return ROOT_ID + ":" + path.substring(rootPath.length() + 1);
    }

    private static File fileForDocId(String docId) throws FileNotFoundException {
        File file = pathForDocId(docId);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + docId + " at " + file);
        }
        return file;
    }

    private static File pathForDocId(String docId) throws FileNotFoundException {
        int split = docId.indexOf(':');
        if (split < 0 || !ROOT_ID.equals(docId.substring(0, split))) {
            throw new FileNotFoundException("No root for " + docId);
        }
        String rel = docId.substring(split + 1);
        return rel.isEmpty() ? rootDir() : new File(rootDir(), rel);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot >= 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase()) : null;
        return mime != null ? mime : "application/octet-stream";
    }

    private static void includeFile(MatrixCursor result, File file) throws FileNotFoundException {
        int flags = Document.FLAG_SUPPORTS_DELETE;
        if (file.isDirectory()) {
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            flags |= Document.FLAG_SUPPORTS_WRITE;
        }
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, docIdForFile(file));
        row.add(Document.COLUMN_MIME_TYPE, mimeType(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_ROOT_PROJECTION);
        MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT_ID);
        row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD);
        row.add(Root.COLUMN_TITLE, "Internal storage");
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID + ":");
        row.add(Root.COLUMN_AVAILABLE_BYTES, rootDir().getUsableSpace());
        return result;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        includeFile(result, fileForDocId(documentId));
        return result;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor result = new MatrixCursor(projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION);
        File[] children = fileForDocId(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) {
                includeFile(result, child);
            }
        }
        return result;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        try {
            String parent = pathForDocId(parentDocumentId).getCanonicalPath();
            String doc = pathForDocId(documentId).getCanonicalPath();
            return doc.equals(parent) || doc.startsWith(parent.endsWith("/") ? parent : parent + "/");
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileForDocId(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = fileForDocId(documentId);
        if (!deleteRecursively(file)) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
