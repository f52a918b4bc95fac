package com.valvifen.head.sound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * The start command: `mvn -q test -Dtest=Start [-Dpage=<page class>]`. Starts the launcher as the
 * device would and prints its screen; with a page, taps it on the dashboard and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        bindServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        String page = System.getProperty("page");
        // Without -Dpage only the dashboard is printed.
        if (page == null || page.isEmpty()) {
            return;
        }
        List<String> pages = Arrays.asList(main.getActivityClasses());
        if (!pages.contains(page)) {
            throw new IllegalArgumentException("No page " + page + "; the pages are " + pages);
        }
        // The page's adapter position equals its index in getActivityClasses. A holder exists only
        // for a laid-out item, otherwise this throws.
        main.recyclerView.findViewHolderForAdapterPosition(pages.indexOf(page)).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // asSubclass throws if the started class is not an Activity.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        runStartedServices();
        print(activity);
    }

    /**
     * Lets the audio page bind its services as on a device (Robolectric hands out no binder by itself).
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Every bind to AudioService gets this binder. AudioCacheService binds only for an intent
        // equal to new Intent(app, AudioCacheService.class).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /**
     * Runs the work the page handed to intent services, as the device would.
     */
    private static void runStartedServices() throws Exception {
        // Runs posted setup work first so the page's service requests have been started.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            // Started services that are not intent services are dropped without running.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        walk(activity.findViewById(android.R.id.content));
        System.out.println();
    }

    /**
     * Prints the text of the views shown on screen, in layout order, and the page a WebView shows
     * (the host's WebView draws nothing).
     */
    private static void walk(View view) {
        // WebView is checked before visibility so its URL prints even when it reports no visible
        // area.
        if (view instanceof WebView) {
            System.out.println("  [web page " + ((WebView) view).getUrl() + "]");
        } else if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
