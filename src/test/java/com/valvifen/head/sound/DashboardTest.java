/*
 * Checks the launcher dashboard: its title, one row per page that opens that page under its own
 * title, a share item whose text names the app, and a preferences screen whose play-mode list
 * feeds PodcastPreferences.getDefaultPlayMode. Each test gets a fresh MainActivity from the field
 * initialiser and reads the activities it started from Robolectric's record of started intents.
 */
package com.valvifen.head.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher dashboard, started as the device starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * JUnit creates a new test instance for each test, so every test starts from a freshly set-up
     * dashboard.
     */
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void listsThePagesByTitleAndATapOpensEach() throws Exception {
        Start.bindServices();
        // Names relative to the app package, which the check below prefixes with the package name.
        String[] pages = main.getActivityClasses();
        String[] titles = {main.getString(R.string.Audioplayer_1592709002_1ab01d5281_activity_title),
                main.getString(R.string.Photogallery_1595381937_7fe804ff77_activity_title),
                main.getString(R.string.Website_1602627873_6932aefda8_activity_title)};
        assertEquals(main.getString(R.string.app_name), main.getTitle().toString());
        assertEquals(3, main.recyclerView.getAdapter().getItemCount());
        for (int i = 0; i < pages.length; i++) {
            // findViewHolderForAdapterPosition only finds rows that have been laid out, and each
            // row's itemView is a TextView.
            TextView row = (TextView) main.recyclerView.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], row.getText().toString());
            row.performClick();
            // Each click records exactly one started activity, which is consumed here so the next
            // row's intent comes next.
            Intent intent = started();
            assertEquals(main.getPackageName() + "." + pages[i], intent.getComponent().getClassName());
            Class<? extends Activity> page = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // Starts the page with the exact intent the dashboard sent, so any extras it carries
            // apply.
            assertEquals(titles[i], Robolectric.buildActivity(page, intent).setup().get().getTitle().toString());
        }
    }

    @Test
    public void shareOffersATextNamingTheApp() {
        assertTrue(shadowOf(main).clickMenuItem(R.id.share));
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only asks that the text contains the app name, not that it equals a fixed sentence.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.app_name)));
    }

    @Test
    public void preferencesStoreThePlayModeThatGetDefaultPlayModeReads() {
        // The first run stored the settings' default.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(main).getString("DEFAULT_PLAY_MODE", null));
        assertTrue(shadowOf(main).clickMenuItem(R.id.preferences));
        // The preferences activity is built from the intent the menu item started.
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class, started()).setup().get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // What the list dialog does when the user picks Download.
        if (mode.callChangeListener("DOWNLOAD")) {
            mode.setValue("DOWNLOAD");
        }
        // The stored string DOWNLOAD has to map to PlayerType.DOWNLOAD.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(main));
    }
}
