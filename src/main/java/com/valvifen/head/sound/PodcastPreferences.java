/*
 * Hosts the podcast settings screen: PodcastPreferencesFragment is placed into the layout, the
 * toolbar serves as the action bar with an up button that closes the screen, and a static helper
 * reads the default play mode from the default shared preferences.
 */
package com.valvifen.head.sound;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Reads "DEFAULT_PLAY_MODE" and falls back to STREAM when the key is missing; a stored value
     * that is not an exact PlayerType constant name makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(final Context context) {
        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playbackTypeStr = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
            playerType = PlayerType.valueOf(playbackTypeStr);
        }
        return playerType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // The fragment is placed into the content container on every onCreate.
        getSupportFragmentManager().beginTransaction().replace(
            R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen(this, "Podcast Settings");
    }

    @Override
    public void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; the item is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            this.finish(); // close this activity
        }
        return super.onOptionsItemSelected(item);
    }
}
