// Stand-in for GoogleAuthUtil (com.google.android.gms:play-services-auth-base), which gets OAuth access tokens
// from Play services: the token is made here from the account name, which the stand-in Drive server
// (stubs/drive/LocalDriveServer) accepts.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) {
        return "local-" + account.name;
    }
}
