// Stand-in for Google Sign-In's GoogleSignInOptions (com.google.android.gms:play-services-auth): the scopes
// asked for at sign-in, carried into the sign-in intent.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public class GoogleSignInOptions {
    /**
     * Carries no scopes here; the real DEFAULT_SIGN_IN requests the user's ID and basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>());

    final ArrayList<String> scopes;

    GoogleSignInOptions(ArrayList<String> scopes) {
        this.scopes = scopes;
    }

    public static final class Builder {
        private final ArrayList<String> scopes;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
        }

        public Builder requestEmail() {
            scopes.add("email");
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope.getScopeUri());
            for (Scope s : more) {
                scopes.add(s.getScopeUri());
            }
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes);
        }
    }
}
