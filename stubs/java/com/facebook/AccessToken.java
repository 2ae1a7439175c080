package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token (a sign-in service, not rebuilt here).
 * It also keeps the email that the sign-in answer gave, for GraphRequest's "me" reply.
 */
public class AccessToken {

    private final String token;
    private final String userId;
    final String email;

    public AccessToken(String token, String userId, String email) {
        this.token = token;
        this.userId = userId;
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
