package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's entry point (a sign-in service, not rebuilt here).
 * Whoever answers the sign-in intent (a run or a test) puts the account in the result's extras
 * "id", "email" and "idToken"; a result without an id is a failed sign-in.
 */
public class GoogleSignIn {

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("id") == null) return new Task<>(false);
        return new Task<>(true, new GoogleSignInAccount(data.getStringExtra("id"),
                data.getStringExtra("email"), data.getStringExtra("idToken")));
    }
}
