package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's client (a sign-in service, not rebuilt here).
 */
public class GoogleSignInClient {

    final Activity activity;
    final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /**
     * Completes at once and signs nothing out, unlike Google Sign-In's asynchronous sign-out.
     */
    public Task<Void> signOut() {
        return new Task<>(true);
    }
}
