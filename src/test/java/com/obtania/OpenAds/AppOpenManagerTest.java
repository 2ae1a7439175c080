/*
 * A Robolectric test of the app-open ad across process foreground changes. It creates the
 * manifest's content providers, launches ActivityMain, and watches App's static appOpenManager and
 * its isLoadingAd flag through reflection. The test expects a load to start on start(), then to
 * end with a logged no-fill failure while the activity keeps running. After a background round
 * trip, it expects the next start to begin another load.
 */
package com.obtania.OpenAds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.obtania.app.App;
import com.obtania.app.activity.ActivityMain;
import com.obtania.app.activity.ScreenTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

/** The app-open ad, asked for each time the process comes to the foreground. */
public class AppOpenManagerTest extends ScreenTest {

    @Test
    @SuppressWarnings("unchecked")
    public void foregroundAsksForAnAdThatDoesNotFillAndTheAppGoesOn() throws Exception {
        // As a phone starts the manifest's providers (the process lifecycle's initializer) before any screen.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Each provider class is loaded by name and created with its own ProviderInfo, which runs
        // its onCreate with the manifest's authority.
        for (ProviderInfo provider : pm.getPackageInfo("com.obtania.app", PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        // manager.get(null) below works only because appOpenManager is a static field.
        Field manager = App.class.getDeclaredField("appOpenManager");
        Field loading = AppOpenManager.class.getDeclaredField("isLoadingAd");
        manager.setAccessible(true);
        loading.setAccessible(true);

        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).create().start();
        // Checked right after start() and before resume, so the load must be triggered by the move
        // to foreground, not by the activity showing.
        assertTrue("no ad asked for on the process's start", loading.getBoolean(manager.get(null)));
        controller.resume().visible();
        idle();
        assertFalse(loading.getBoolean(manager.get(null)));
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").stream().anyMatch(log -> log.msg.equals("onAdFailedToLoad: No fill")));
        homeGrid(controller.get());
        assertFalse(controller.get().isFinishing());

        // In the background and back: the next foreground asks again.
        controller.pause().stop();
        // Lets a second of delayed main-looper work run, so the move to background is complete
        // before start() brings the app back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.start();
        assertTrue(loading.getBoolean(manager.get(null)));
    }
}
