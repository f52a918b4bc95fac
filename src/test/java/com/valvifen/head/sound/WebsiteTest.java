/*
 * Tests the website screen. Each test builds the activity afresh, takes its WebView's shadow and
 * WebViewClient, and calls the client's callbacks directly, as a device's WebView would. Links go
 * through shouldOverrideUrlLoading, whose result and the next started activity are checked.
 * Errors, refresh, back navigation, a gone renderer and geolocation prompts are each replayed
 * through the client or the chrome client.
 */
package com.valvifen.head.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

/**
 * The website page, started for real; the WebView is the host's, so a test plays the page events
 * a device's WebView would report.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * This is the bundled start page, which the activity loads on setup.
     */
    static final String PAGE = "file:///android_asset/Website_1602627873_6932aefda8/index.html";

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh activity, shadow and
     * client.
     */
    Website_1602627873_6932aefda8 activity = Robolectric.buildActivity(Website_1602627873_6932aefda8.class).setup().get();
    ShadowWebView web = shadowOf(activity.webView);
    WebViewClient client = web.getWebViewClient();

    private boolean click(String url) {
        // A true result means the activity handled the link itself rather than letting the WebView
        // load it.
        return client.shouldOverrideUrlLoading(activity.webView, new Request(url));
    }

    private Intent started() {
        // The result is null when the link started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void back() {
        // Back is sent as a key-down then a key-up, which together count as a full press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void loadsTheBundledPage() throws Exception {
        assertEquals(PAGE, web.getLastLoadedUrl());
        InputStream in = activity.getAssets().open("Website_1602627873_6932aefda8/index.html");
        // The "\\A" delimiter reads the whole asset as a single token.
        assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("href=\"tel:5550100\""));
    }

    @Test
    public void telLinkDialsTheNumber() {
        assertTrue(click("tel:5550100"));
        Intent intent = started();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(Uri.parse("tel:5550100"), intent.getData());
    }

    @Test
    public void mailtoLinkOpensTheMailApp() {
        assertTrue(click("mailto:info@example.com"));
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("mailto:info@example.com"), intent.getData());
    }

    @Test
    public void httpLinkStaysInTheWebView() {
        // A false result lets the WebView load the page itself.
        assertFalse(click("http://example.com/"));
        assertNull(started());
    }

    @Test
    public void appLinkOpensThePageItNames() {
        assertTrue(click("andromo://Photogallery_1595381937_7fe804ff77_Content"));
        // The link's host names the activity class to start.
        assertEquals(Photogallery_1595381937_7fe804ff77_Content.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void appLinkToNoPageShowsTheToast() {
        // An unknown name starts nothing and shows a toast with the full link.
        assertTrue(click("andromo://nowhere"));
        assertNull(started());
        assertEquals("Failed to open andromo://nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainFrameErrorBlanksThePageAndRetryLoadsItAgain() {
        // onPageStarted records the page, so the retry knows what to load again.
        client.onPageStarted(activity.webView, PAGE, null);
        client.onReceivedError(activity.webView, new Request(PAGE), new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // A main-frame error replaces the page with a blank one.
        assertEquals("about:blank", web.getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button retries, and the reload is posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheLastPage() {
        client.onPageStarted(activity.webView, PAGE, null);
        activity.webView.loadUrl("about:blank");
        // The blank page starts after PAGE, yet refresh loads PAGE, so about:blank is not taken as
        // the page to reload.
        client.onPageStarted(activity.webView, "about:blank", null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, web.getLastLoadedUrl());
    }

    @Test
    public void backGoesToThePreviousPage() {
        // Two entries give the WebView a page to go back to.
        web.pushEntryToHistory(PAGE);
        web.pushEntryToHistory("http://example.com/");
        back();
        // Back goes back once and the activity stays open.
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWithNoHistoryLeavesTheScreen() {
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeavesTheScreen() {
        // Once the renderer is gone, back finishes the screen instead of navigating.
        client.onRenderProcessGone(activity.webView, null);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationRequestIsDenied() {
        // The array captures the answer from the callback; it stays null if the callback is never
        // called.
        final Boolean[] allowed = new Boolean[1];
        web.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com", new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                allowed[0] = allow;
            }
        });
        // FALSE rather than null shows the prompt was answered with a denial.
        assertEquals(Boolean.FALSE, allowed[0]);
    }

    /** A main-frame GET request, as the WebView reports a failed page. */
    static final class Request implements WebResourceRequest {
        /**
         * The URL is parsed once, when the request is built.
         */
        final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        public Uri getUrl() {
            return url;
        }

        public boolean isForMainFrame() {
            // Reporting the main frame makes onReceivedError treat the failure as the whole page
            // failing.
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return false;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return java.util.Collections.emptyMap();
        }
    }
}
