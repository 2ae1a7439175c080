package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' OAuth scope (a sign-in service, not rebuilt here).
 */
public class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
