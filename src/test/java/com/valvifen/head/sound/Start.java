package com.valvifen.head.sound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        String page = System.getProperty("page");
        if (page == null || page.isEmpty()) {
            return;
        }
        List<String> pages = Arrays.asList(main.getActivityClasses());
        if (!pages.contains(page)) {
            throw new IllegalArgumentException("No page " + page + "; the pages are " + pages);
        }
        main.recyclerView.findViewHolderForAdapterPosition(pages.indexOf(page)).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        walk(activity.findViewById(android.R.id.content));
        System.out.println();
    }

    /**
     * Prints the text of the views shown on screen, in layout order.
     */
    private static void walk(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println("  [web page " + ((WebView) view).getUrl() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
