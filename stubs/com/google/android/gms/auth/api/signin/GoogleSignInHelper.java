// Part of the Google Sign-In stand-in (not in the real library): builds the sign-in activity's result.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInHelper {
    private GoogleSignInHelper() {
    }

    public static Intent signedIn(Context context, String email) {
        GoogleSignIn.storeAccount(context, email);
        return new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, email);
    }
}
