package audio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.AdSize;

/** App and device information, and dp to pixel conversion. */
public class AppInfo {

    public static float dpToPx(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** App version, Android version and device, for error messages. */
    public static String getInfo(Context context) {
        return "v" + getVersionName(context) + " Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ") "
                + Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Anchored adaptive banner size for the full screen width. */
    public static AdSize getAdSize(Activity activity) {
        DisplayMetrics outMetrics = activity.getResources().getDisplayMetrics();
        int adWidth = (int) (outMetrics.widthPixels / outMetrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }
}
