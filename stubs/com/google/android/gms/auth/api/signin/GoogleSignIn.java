// Stand-in for Google Sign-In's GoogleSignIn (com.google.android.gms:play-services-auth), whose sign-in runs
// in Play services: the account handed back by the sign-in activity is kept in the same preferences file the
// real library uses, and read back as the last signed-in account.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_ACCOUNT = "googleSignInAccount";
    private static final String PREFS = "com.google.android.gms.signin";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("email", null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    // The sign-in activity's result: the account on success, else a failed task (12501 = sign-in cancelled).
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    static void storeAccount(Context context, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("email", email).apply();
    }
}
