// Stand-in for Google Sign-In's GoogleSignInClient (com.google.android.gms:play-services-auth): its sign-in
// intent opens the stand-in SignInHubActivity (the real library's own sign-in activity name).
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, SignInHubActivity.class).putStringArrayListExtra("scopes", options.scopes);
    }
}
