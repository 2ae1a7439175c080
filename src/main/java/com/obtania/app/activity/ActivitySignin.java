package com.obtania.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.obtania.app.App;
import com.obtania.app.R;
import com.obtania.tasks.AsyncPlaylistUpgrade;
import com.obtania.util.Prefs;
import com.obtania.util.Utility;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Sign-in with Google or Facebook, or a one-time guest pass. A signed-in account is stored with
 * its access time in seconds (Prefs.hasAccessed counts 60 days from it), the device's playlists
 * move to the user, and App.gateAllow opens what App.gateCheck kept.
 */
public class ActivitySignin extends Activity implements View.OnClickListener {

    private static final int REQUEST_GOOGLE = 1;

    private GoogleSignInClient googleClient;
    private CallbackManager facebookCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        View buttonBack = findViewById(R.id.buttonBack);
        buttonBack.setVisibility(getIntent().getBooleanExtra("showback", false) ? View.VISIBLE : View.GONE);
        buttonBack.setOnClickListener(this);
        findViewById(R.id.buttonGoogle).setOnClickListener(this);
        findViewById(R.id.buttonFacebook).setOnClickListener(this);
        findViewById(R.id.buttonGuest).setOnClickListener(this);

        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestIdToken(getString(R.string.google_client_id)).build();
        googleClient = GoogleSignIn.getClient(this, options);

        facebookCallback = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallback, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                final AccessToken token = result.getAccessToken();
                // The login result holds no email: the profile request asks for it.
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        signed(token.getUserId(), me == null ? null : me.optString("email"), token.getToken(), "facebook");
                    }
                });
                Bundle fields = new Bundle();
                fields.putString("fields", "id,email");
                request.setParameters(fields);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Utility.toast(ActivitySignin.this, getString(R.string.signin_failed));
            }
        });
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonBack) {
            finish();
        } else if (id == R.id.buttonGoogle) {
            startActivityForResult(googleClient.getSignInIntent(), REQUEST_GOOGLE);
        } else if (id == R.id.buttonFacebook) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));
        } else if (id == R.id.buttonGuest) {
            // App.gateCheck lets the next gated item through once and clears this flag.
            Prefs.putBoolean(this, Prefs.PREF_GUEST_LOGIN, true);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            if (task.isSuccessful()) {
                GoogleSignInAccount account = task.getResult();
                signed(account.getId(), account.getEmail(), account.getIdToken(), "google");
            } else {
                Utility.toast(this, getString(R.string.signin_failed));
            }
        } else {
            facebookCallback.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An account needs all of id, email and token (Prefs.hasAccount).
     */
    private void signed(String userId, String email, String token, String type) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(email) || TextUtils.isEmpty(token)) {
            Utility.toast(this, getString(R.string.signin_failed));
            return;
        }
        Prefs.setUserID(this, userId);
        Prefs.setUserEmail(this, email);
        Prefs.setUserToken(this, token);
        Prefs.setUserType(this, type);
        Prefs.setAccessed(this, System.currentTimeMillis() / 1000);

        App.startTask(new AsyncPlaylistUpgrade(getApplicationContext()));
        App.gateAllow(this);
        finish();
    }
}
