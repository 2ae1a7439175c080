package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

/**
 * Stand-in for Facebook Login's LoginManager (a sign-in service, not rebuilt here).
 * Logging in starts a login intent for a result; whoever answers it (a run or a test) puts the
 * account in the extras "user_id", "token" and "email". A cancelled result is a cancel, a result
 * without a token an error.
 */
public class LoginManager {

    static final int REQUEST_LOGIN = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        ((Callbacks) manager).callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.LOGIN"), REQUEST_LOGIN);
    }

    public void logOut() {
    }

    public static class Callbacks implements CallbackManager {
        FacebookCallback<LoginResult> callback;

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_LOGIN || callback == null) return false;
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra("token") == null) {
                callback.onError(new FacebookException("No login answer"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("token"),
                        data.getStringExtra("user_id"), data.getStringExtra("email"))));
            }
            return true;
        }
    }
}
