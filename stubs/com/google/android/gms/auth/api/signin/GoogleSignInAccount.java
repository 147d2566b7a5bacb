// Stand-in for Google Sign-In's GoogleSignInAccount (com.google.android.gms:play-services-auth): the signed-in
// Google account, here just its e-mail address (the sign-in service itself is Play services, not available here).
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
