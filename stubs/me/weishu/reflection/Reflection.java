// Stand-in for FreeReflection (me.weishu:free_reflection), which no registry serves. The real library
// lifts the hidden-API restrictions of Android 9+; on this host there is nothing to lift.
package me.weishu.reflection;

import android.content.Context;

public class Reflection {
    public static int unseal(Context context) {
        return 0;
    }
}
