package com.obtania.OpenAds;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obtania.app.App;
import com.obtania.app.R;

/**
 * Shows an app-open ad each time the app comes to the foreground. ON_START of the process
 * reaches onStart() through AppOpenManager_LifecycleAdapter.
 */
public class AppOpenManager implements LifecycleObserver {

    private static final String TAG = AppOpenManager.class.getSimpleName();

    private final App myApplication;
    private boolean isLoadingAd = false;

    public AppOpenManager(App myApplication) {
        this.myApplication = myApplication;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Loads an ad and shows it over the main screen; one load at a time. A failed load shows
     * nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        if (!App.isAdMob || isLoadingAd) {
            return;
        }
        isLoadingAd = true;
        InterstitialAd.load(myApplication, myApplication.getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                super.onAdLoaded(interstitialAd);
                isLoadingAd = false;
                interstitialAd.show(App.mainActivity);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                isLoadingAd = false;
                Log.d(TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
            }
        });
    }
}
