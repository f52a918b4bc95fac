package com.valvifen.head.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

/**
 * Base class of every page. onCreate applies the theme, sets the content, titles the action bar,
 * gives pages other than the root an Up button back to the dashboard, then loads the banner.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String SETUP_COMPLETE = "SETUP_COMPLETE";

    protected boolean useSharedTransition;
    protected boolean needsSetup;

    /**
     * Decides whether a kind of ad is switched on for a page; "none" switches it off.
     */
    public static class AdHelper {
        public boolean isEnabled(Activity activity, String kind) {
            // Every kind but "none" counts as enabled, a null kind too.
            return !"none".equals(kind);
        }
    }

    /**
     * True once the first-run setup has stored the settings' defaults.
     */
    public static boolean isSetupComplete(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SETUP_COMPLETE, false);
    }

    /**
     * First-run setup: stores the settings' defaults once and records that it did.
     */
    protected void runSetup() {
        // With readAgain false, the defaults are written only once and never over values already
        // set.
        PreferenceManager.setDefaultValues(this, R.xml.podcast_preferences, false);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(SETUP_COMPLETE, true).apply();
        // This flag lives only in memory; isSetupComplete reads the stored one.
        needsSetup = false;
    }

    public abstract String[] getActivityClasses();

    protected abstract String getActivityTitle();

    /**
     * The screen name given to analytics.
     */
    protected String getActivityType() {
        return getClass().getSimpleName();
    }

    /**
     * The root page (the dashboard) has no Up button.
     */
    protected boolean isRootActivity() {
        return false;
    }

    /**
     * Whether a pending interstitial may be shown when the page starts.
     */
    protected boolean isFeatureAllowed() {
        return false;
    }

    /**
     * Whether onCreate loads the banner through loadAds.
     */
    protected boolean isAdsEnabled() {
        return false;
    }

    protected void setContentLayout() {
        setContentView(R.layout.dashboard_main);
    }

    /**
     * Pages add their banner after calling this.
     */
    public void loadAds() {
    }

    /**
     * The theme applied in onCreate: the one the manifest gives the page.
     */
    public int getThemeResId() {
        return super.getThemeResId();
    }

    /**
     * Colours the page's controls; -1 means no colour was given.
     */
    protected void applyColors(int background, int foreground) {
    }

    protected void setActivityTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and the content view, or the views are
        // inflated with the old one.
        setTheme(getThemeResId());
        super.onCreate(savedInstanceState);
        setContentLayout();
        setTitle(getActivityTitle());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Themes without an action bar give null here, and no Up button is set.
            actionBar.setDisplayHomeAsUpEnabled(!isRootActivity());
        }
        if (isAdsEnabled()) {
            loadAds();
        }
    }

    /**
     * Colours are applied here, after the page's own onCreate has inflated its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyColors(-1, -1);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.logScreen(this, getActivityType());
        // Only pages that allow it show a pending interstitial, each time they start.
        if (isFeatureAllowed()) {
            AdManager.showPending();
        }
    }

    /**
     * Up returns to the dashboard, closing the pages above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !isRootActivity()) {
            // CLEAR_TOP reuses the dashboard already in the back stack and closes the pages above
            // it; finish also ends this page.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
