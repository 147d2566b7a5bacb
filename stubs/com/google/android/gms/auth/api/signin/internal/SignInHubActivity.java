// Stand-in for Google Sign-In's SignInHubActivity (com.google.android.gms:play-services-auth), which asks Play
// services for the user's consent: it hands back the device's first Google account (AccountManager), or a
// local one when the device has none, as signed in.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInHelper;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        String email = accounts.length > 0 ? accounts[0].name : "user@localhost";
        setResult(RESULT_OK, GoogleSignInHelper.signedIn(this, email));
        finish();
    }
}
