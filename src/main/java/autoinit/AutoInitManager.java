package autoinit;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Opens the phone maker's auto-start settings screen (Xiaomi, Letv, Huawei/Honor, Oppo, Vivo,
 * Asus), so the notification service is restarted after a reboot. No system API reports the
 * auto-start state: it counts as on when the phone has none of these screens, or once the user
 * has been sent to it.
 */
public class AutoInitManager {

    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"},
    };

    private static AutoInitManager instance;

    public static AutoInitManager getInstance() {
        if (instance == null)
            instance = new AutoInitManager();
        return instance;
    }

    private Intent findAutoStartScreen(Context context) {
        for (String[] screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                return intent;
        }
        return null;
    }

    public boolean isAutoStartEnabled(Context context) {
        return context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).getBoolean("autostart_opened", false)
                || findAutoStartScreen(context) == null;
    }

    public void openAutoStartSettings(Context context) {
        Intent intent = findAutoStartScreen(context);
        if (intent == null)
            return;
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        context.getSharedPreferences("net.valbenor.sounds", Context.MODE_PRIVATE).edit().putBoolean("autostart_opened", true).apply();
    }
}
