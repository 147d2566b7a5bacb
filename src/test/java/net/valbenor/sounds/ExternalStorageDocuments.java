package net.valbenor.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPackageManager;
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
     * Mounts root as the device's primary storage volume and installs the provider as the system's
     * documents provider (package com.android.externalstorage, authority com.android.externalstorage.documents,
     * with the DocumentsProvider intent filter that DocumentsContract looks for), its "primary" root being root.
     */
    public static void register(File root) {
        StorageManager storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated;0", root,
                "Internal storage", UserHandle.getUserHandleForUid(android.os.Process.myUid()), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build());
        System.setProperty("externalstorage.root", root.getAbsolutePath());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo system = new PackageInfo();
        system.packageName = "com.android.externalstorage";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.packageName = system.packageName;
        packages.installPackage(system);
        ProviderInfo info = new ProviderInfo();
        info.packageName = system.packageName;
        info.name = ExternalStorageProvider.class.getName();
        info.applicationInfo = system.applicationInfo;
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        packages.addOrUpdateProvider(info);
        packages.addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }
}
