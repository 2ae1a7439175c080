/*
 * Exercises SyncItem's insert, load, lookups by post and by post plus tag, deleteBy and getCount
 * against a real database, plus a schema upgrade. Each test opens a DatabaseHelper and puts its
 * writable database in the static App.appDb that the SyncItem calls here work through, then closes
 * the helper after the test.
 */
package com.obtania.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obtania.app.App;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The synced-items store: the sync table made by DatabaseHelper from R.raw.sql, read and written
 * through SyncItem. A plain Application keeps App.onCreate's SDK start-up out of the way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SyncItemTest {

    /**
     * Kept so tearDown and the upgrade test can close the connection that App.appDb points at.
     */
    private DatabaseHelper helper;

    @Before
    public void setUp() {
        open();
    }

    @After
    public void tearDown() {
        helper.close();
    }

    /**
     * Getting a writable database runs create or upgrade as needed. Reassigning App.appDb keeps
     * the static handle on the live connection after a reopen.
     */
    private void open() {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        App.appDb = helper.getWritableDatabase();
    }

    /**
     * Fills every column the tests read, deriving names and path from the post so rows can be told
     * apart. For example, post "1" gets "Song 1" and "/sdcard/1.mp3", with stamp fixed at 42.
     */
    private static SyncItem item(String post, String tag) {
        SyncItem item = new SyncItem();
        item.post = post;
        item.artist_name = "Artist " + post;
        item.song_name = "Song " + post;
        item.category = "mp3";
        item.download = "/sdcard/" + post + ".mp3";
        item.stamp = 42;
        item.setSyncTag(tag);
        return item;
    }

    @Test
    public void savesLoadsFindsAndDeletes() {
        // A result above zero from insert is taken as success.
        assertTrue(item("1", "").insert() > 0);
        assertTrue(item("2", "").insert() > 0);

        ArrayList<SyncItem> all = SyncItem.load();
        assertEquals(2, all.size());
        // load lists the newest row first: post 2, inserted last, is at index 0.
        assertEquals("2", all.get(0).post);

        SyncItem found = SyncItem.getByPost("1");
        assertEquals("Song 1", found.song_name);
        assertEquals("/sdcard/1.mp3", found.download);
        assertEquals(42, found.stamp);
        // A post with no row yields null.
        assertNull(SyncItem.getByPost("3"));

        // An empty tag deletes by post alone. The count of 1 shows post 2 survived.
        assertTrue(new SyncItem().deleteBy("1", ""));
        assertNull(SyncItem.getByPost("1"));
        assertEquals(1, SyncItem.getCount());
    }

    @Test
    public void deleteByWithTagKeepsThePostsOtherTags() {
        // The same post stored under two tags makes two separate rows.
        item("7", "user/host/mp3").insert();
        item("7", "user/host/video").insert();

        assertTrue(new SyncItem().deleteBy("7", "user/host/mp3"));
        assertNull(SyncItem.getByPostTag("7", "user/host/mp3"));
        assertNotNull(SyncItem.getByPostTag("7", "user/host/video"));
    }

    @Test
    public void upgradeRerunsTheStatementsAndKeepsRows() {
        item("1", "").insert();
        // Setting the stored version to 3, below the helper's 4, makes the next open run the
        // upgrade.
        App.appDb.setVersion(3);
        helper.close();

        open();

        // After reopening, the version is 4, the existing row is still there, and inserts still
        // work.
        assertEquals(4, App.appDb.getVersion());
        assertEquals("Song 1", SyncItem.getByPost("1").song_name);
        assertTrue(item("2", "").insert() > 0);
    }
}
