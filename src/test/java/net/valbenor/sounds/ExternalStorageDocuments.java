package net.valbenor.sounds;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsProvider;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * The host's part of folder access under Robolectric: registers the stand-in external-storage documents
 * provider (stubs/com/android/externalstorage) over a folder of this machine, as the system declares it.
 * It is also a shadow of DocumentsProvider: Robolectric's ContentResolver calls a provider's pre-Android-O
 * query(uri, projection, selection, args, sortOrder), which DocumentsProvider refuses; on Android queries
 * reach it with a Bundle, so this shadow passes them on that way (robolectric.properties lists it).
 */
@Implements(DocumentsProvider.class)
public class ExternalStorageDocuments {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection, (Bundle) null, null);
    }

    /**
     * Mounts root as the device's primary storage volume and registers the provider under
     * com.android.externalstorage.documents, its "primary" root being root.
     */
    public static void register(File root) {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        org.robolectric.Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", root,
                "Internal storage", UserHandle.getUserHandleForUid(android.os.Process.myUid()), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        System.setProperty("externalstorage.root", root.getAbsolutePath());
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }
}
