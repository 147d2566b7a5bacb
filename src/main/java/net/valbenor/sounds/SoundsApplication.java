/*
 * Process-wide startup and shared flags. On creation it registers three icon font modules, records
 * whether the device runs Android 11 or later, and relaxes StrictMode VM checks. Static getters
 * and setters let other code read and change the last URI, the patterns-changed flag and the
 * Android 11 flag.
 */
package net.valbenor.sounds;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;

import me.weishu.reflection.Reflection;

public class SoundsApplication extends Application {

    /**
     * Static fields live only as long as the process and are not saved anywhere, so they return to
     * these defaults after a process restart.
     */
    private static Uri lastUri = null;
    private static boolean patternsChanged = false;
    private static boolean android11OrLater = false;

    public static boolean getPatternsChanged() { return patternsChanged; }
    public static Uri getLastUri() { return lastUri; }
    public static boolean isAndroid11OrLater() { return android11OrLater; }

    public static void setPatternsChanged(boolean flag) { patternsChanged = flag; }
    public static void setLastUri(Uri inLastUri) { lastUri = inLastUri; }
    public static void setAndroid11OrLater(boolean flag) { android11OrLater = flag; }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs as soon as the base context is attached, before onCreate, so the library's
        // hidden-API unsealing is in place for the rest of startup.
        Reflection.unseal(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Iconify.with(new FontAwesomeModule())
                .with(new IoniconsModule())
                .with(new EntypoModule());

        // Build.VERSION_CODES.R is API level 30, which is Android 11. On older devices the flag
        // keeps its false default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            android11OrLater = true;
        }

        // Replace the VM policy with an empty one so no violations are detected
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }
}
