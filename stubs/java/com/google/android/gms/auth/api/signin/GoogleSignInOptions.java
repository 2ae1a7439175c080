package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Google Sign-In's options (a sign-in service, not rebuilt here).
 */
public class GoogleSignInOptions {

    /**
     * Holds no scopes here, while Google Sign-In's default already asks for the user's ID and
     * basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<Scope>(), false, null, null);

    final List<Scope> scopes;
    final boolean email;
    final String idTokenClientId;
    final String serverAuthCodeClientId;

    GoogleSignInOptions(List<Scope> scopes, boolean email, String idTokenClientId, String serverAuthCodeClientId) {
        this.scopes = scopes;
        this.email = email;
        this.idTokenClientId = idTokenClientId;
        this.serverAuthCodeClientId = serverAuthCodeClientId;
    }

    public static class Builder {
        private final List<Scope> scopes;
        private boolean email;
        private String idTokenClientId;
        private String serverAuthCodeClientId;

        public Builder(GoogleSignInOptions options) {
            scopes = new ArrayList<>(options.scopes);
            email = options.email;
            idTokenClientId = options.idTokenClientId;
            serverAuthCodeClientId = options.serverAuthCodeClientId;
        }

        /**
         * Duplicates stay in this list; Google Sign-In keeps scopes in a set.
         */
        public Builder requestScopes(Scope scope, Scope... more) {
            scopes.add(scope);
            scopes.addAll(Arrays.asList(more));
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestIdToken(String clientId) {
            idTokenClientId = clientId;
            return this;
        }

        public Builder requestServerAuthCode(String clientId) {
            serverAuthCodeClientId = clientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(scopes, email, idTokenClientId, serverAuthCodeClientId);
        }
    }
}
