package com.facebook.login;

/**
 * Stand-in for Facebook Login's LoginManager (a sign-in service, not rebuilt here).
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logOut() {
    }
}
