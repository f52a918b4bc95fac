/*
 * Base activity for dashboard screens that subclasses configure through the two abstract methods.
 * On creation it either hides the action bar or, when no index is set yet, finds this activity's
 * position in the list from getActivityClasses. It then shows a banner ad when the subclass asks
 * for one and always calls AdManager.onActivityCreated. The options menu inflates the dashboard
 * menu and adds a share item. That item starts the share intent from FeatureFlags, while every
 * other item goes to Configurator and then to the superclass.
 */
package com.valvifen.head.sound;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Base class for dashboard activities.
 */
public abstract class DashboardActivity extends AndromoRecyclerActivity {
    private ImageView logoView;
    /**
     * Checked once in onCreate; when it returns true the index lookup is skipped, so currentIndex
     * stays -1.
     */
    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAds();

    /**
     * Index of this activity's class in the page class names, or -1.
     */
    int currentIndex = - 1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opt-out of the ActionBar if requested
        if(shouldHideActionBar()) {
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.hide();
            }
        } else if(currentIndex == -1) {
            //Map the current activity class name to a menu index
            String[] classNames = getActivityClasses();
            String currentClassName = this.getClass().getName();
            // Entries from getActivityClasses are compared only after prefixing the application
            // package name and a dot; if no entry matches, currentIndex keeps -1.
            String packagePrefix = this.getPackageName() + '.';

            for (int i = 0, max = classNames.length; i < max; i++) {
                if (currentClassName.equals(packagePrefix + classNames[i])) {
                    currentIndex = i;
                    break;
                }
            }
        }

        if(shouldShowAds()) {
            // The banner goes into the contentAdLayout view of the current layout, so subclasses
            // showing ads need that id in their content.
            AdManager.showBanner(
                    this,
                    findViewById(R.id.contentAdLayout)
            );
        }
        AdManager.onActivityCreated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        if(inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code after the XML menu is inflated, so the share item comes after the inflated
        // items and is always shown as an action.
        MenuItem item = menu.add(
                Menu.NONE,
                R.id.share,
                Menu.NONE,
                R.string.options_menu_share
        );
        if(item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(logoView != null) {
            logoView.setImageDrawable(null);
            logoView.setBackgroundDrawable(null);
            logoView = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(FeatureFlags.createShareIntent(this));
                return true;
            default:
                // Configurator gets the first chance at the item; the superclass only handles it
                // when Configurator returns false.
                return Configurator.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }
}
