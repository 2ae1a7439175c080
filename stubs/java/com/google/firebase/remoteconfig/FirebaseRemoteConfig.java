package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Remote Config (Google's server can't be had here).
 * Settings and resets succeed locally; a fetch has no server to reach, so it fails and nothing is activated.
 */
public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private FirebaseRemoteConfigSettings settings;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> reset() {
        settings = null;
        return new Task<>(true);
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return new Task<>(true);
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return new Task<>(false);
    }

    public Task<Boolean> activate() {
        return new Task<>(false);
    }
}
