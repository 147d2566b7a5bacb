// Stand-in for the support library's ResourcesCompat (com.android.support:support-v4 23.1.1, which ShowcaseView
// 5.4.3 calls and which no registry here serves): the one member ShowcaseView calls, done by androidx's
// ResourcesCompat.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) throws Resources.NotFoundException {
        return androidx.core.content.res.ResourcesCompat.getDrawable(res, id, theme);
    }
}
