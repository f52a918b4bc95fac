/*
 * Checks that pages other than the dashboard show an Up arrow whose press restarts MainActivity
 * with FLAG_ACTIVITY_CLEAR_TOP and finishes the page. It also checks that the provider under the
 * assets authority reports a bundled asset's name, size and MIME type, serves its bytes, and
 * refuses a missing asset with a message naming the URI.
 */
package com.valvifen.head.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The base activity's Up navigation and the asset provider.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    /**
     * The path after this prefix is the asset's path inside the app's assets.
     */
    static final String ASSETS = "content://com.valvifen.head.sound.assets/";

    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static boolean showsUp(AndromoActivity activity) {
        // A bit test on the action bar's display options.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void upOnAPageReturnsToTheDashboard() {
        // The dashboard itself shows no Up arrow.
        assertFalse(showsUp(Robolectric.buildActivity(MainActivity.class).setup().get()));
        Photogallery_1595381937_7fe804ff77_Content page =
                Robolectric.buildActivity(Photogallery_1595381937_7fe804ff77_Content.class).setup().get();
        assertTrue(showsUp(page));
        assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }

    @Test
    public void assetProviderServesABundledAsset() throws Exception {
        Uri uri = Uri.parse(ASSETS + "Photogallery_1595381937_7fe804ff77/gallery_3/red.jpg");
        long size;
        // A null projection still yields the display-name and size columns.
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("red.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            size = c.getLong(c.getColumnIndex(OpenableColumns.SIZE));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(uri, "r");
             InputStream in = afd.createInputStream()) {
            // The descriptor's length must equal the size the query reported.
            assertEquals(size, afd.getLength());
            // A JPEG file begins with the bytes FF D8.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void assetProviderRefusesAMissingAsset() throws Exception {
        Uri uri = Uri.parse(ASSETS + "Photogallery_1595381937_7fe804ff77/gallery_3/missing.jpg");
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            // Reached only if opening did not throw.
            fail();
        } catch (FileNotFoundException e) {
            // The message is the unable_to_open_file string formatted with the full URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri), e.getMessage());
        }
    }
}
