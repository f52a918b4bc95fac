package com.valvifen.head.sound;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings: the default play mode, stored under DEFAULT_PLAY_MODE as a PlayerType name.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Keys and defaults come from this XML. A null rootKey shows the whole tree.
        setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
    }
}
