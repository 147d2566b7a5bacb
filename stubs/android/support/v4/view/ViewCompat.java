// Stand-in for the support library's android.support.v4.view.ViewCompat (com.android.support:support-v4, not
// served), as android-iconify 2.2.2 calls it: the two methods it uses, delegating to androidx's ViewCompat.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    public static boolean isAttachedToWindow(View view) {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action) {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
