/*
 * Shows one web page screen inside a WebView and routes each link the page opens. onCreate
 * configures the WebView and picks the first page: an asset path from the intent extra, then saved
 * state, then a string resource. PageClient sends every navigation through handleUrl. That method
 * hands dial, message, mail, map, store and video schemes to other apps, plus ordinary links when
 * openLinksExternally is set, and otherwise lets the WebView load the URL. The fields lastUrl,
 * loading and resumed tie page events to the refresh menu item, the retry dialog and the
 * lifecycle. ChromeClient holds geolocation prompts in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers the request with code 1.
 */
package com.valvifen.head.sound;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

/**
 * The base activity drives this screen through the overridden hooks below, which supply its type,
 * title, layout, feature check and ads.
 */
public class Website_1602627873_6932aefda8 extends AndromoActivity {
    /**
     * The static helper object
     */
    //region Custom helper
    private static AndromoActivity.AdHelper adHelper = new AndromoActivity.AdHelper();
    //endregion

    //////////////////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////////////////
    //region Fields
    int appCode = -1;
    /**
     * Assigned in onCreate and set back to null by onRenderProcessGone, which is why the key,
     * menu, lifecycle and save handlers check it for null.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so animateRefreshItem and onPageFinished must
     * check it before use.
     */
    MenuItem refreshItem;

    @Override
    protected final boolean isRootActivity() {
        // Reports this screen to the base class as a non-root activity.
        return false;
    }

    @Override
    public final String[] getActivityClasses() {
        // The class list is read from a string array resource rather than built in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Website";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Website_1602627873_6932aefda8_activity_title);
    }

    @Override
    protected final boolean isFeatureAllowed() {
        // The check is delegated to the shared static helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // set content layout
        setContentView(R.layout.webview_main);
    }

    @Override
    public final void loadAds() {
        super.loadAds();
        // Runs the base loading step first, then places the default banner in contentAdLayout from
        // the webview_main layout.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.DEFAULT);
    }
    //endregion

    //////////////////////////////////////////////////////////////////////////////////////
    // Activity overrides
    //////////////////////////////////////////////////////////////////////////////////////
    //region Activity overrides
    /**
     * Called when the activity is starting.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks the code as not yet read, so Configurator is asked only once per instance.
        if (appCode == -1) {
            appCode = Configurator.getAppCode(this);
        }
        setActivityTitle(R.string.Website_1602627873_6932aefda8_activity_title);
        // Creates the sync manager that the CookieSyncManager.getInstance calls in onPause,
        // onResume and onPageFinished depend on, so it must happen before any of them run.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);
        // The chrome client is attached before geolocation is enabled so that location prompts
        // from the page reach ChromeClient.
        webView.setWebChromeClient(new ChromeClient());
        // geolocationEnabled starts false and nothing in this class sets it, so as written this
        // branch is skipped.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, giving the app's own databases folder for the
        // page's database storage.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // for sites that load resources from mixed content
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets an https page load some http resources instead of blocking
            // all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Third-party cookies are enabled only on Lollipop and later, where this per-view
            // setting exists.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugin state is only set above API level 7.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            // Newer plugin API is only supported with 2.2 and newer
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // All the zoom settings follow zoomEnabled, which is true, and the on-screen zoom buttons
        // are hidden while pinch zoom stays available.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Hook up the the download listener
        webView.setDownloadListener(new DownloadListener() {
            // Downloads are not saved here. The URL and its MIME type go to any app that can view
            // them, and FeatureFlags.openInBrowser is used when no app matches.
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Hand the download to an app that can view it
                Intent extIntent = new Intent(Intent.ACTION_VIEW);
                extIntent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(extIntent);
                } catch (ActivityNotFoundException ex) {
                    // no existing application to open the URI
                    FeatureFlags.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so the check below handles both
        // null and the empty default.
        String pageName = "";
        Intent intent = getIntent();
        if (intent != null) {
            pageName = intent.getStringExtra("com.valvifen.head.sound.NAVIGATION_PAGE");
        }

        if (pageName != null && !pageName.equals("")) {
            // Build the URI to the pageName
            String uri = "file:///android_asset/Website_1602627873_6932aefda8" + pageName;
            webView.loadUrl(uri);
        } else {
            // Restore the most recently displayed web view page (if any)
            if (savedInstanceState != null) {
                // Pairs with saveState in onSaveInstanceState, so the page and its history come
                // back after the activity is re-created.
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1602627873_6932aefda8_webview_content));
            }
        }


        // Also shows the banner here, in addition to loadAds.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.DEFAULT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, loading is already true, so the
        // refresh spinner is started now rather than waiting for the next page start.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            animateRefreshItem();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Run when the activity is being destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            // Back first walks the WebView history, and only leaves the screen when there is
            // nothing to go back to.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh prefers lastUrl over reload. After a failed load the view shows about:blank, and
        // reload would only reload that blank page, while lastUrl still holds the page that
        // failed.
        if (itemId == R.id.refresh) {
            if (webView != null)
                if (lastUrl != null)
                    webView.loadUrl(lastUrl);
                else
                    webView.reload();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the view. A missing
     * method, access failure or exception thrown by it is caught and ignored, and nothing happens
     * once webView is null.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView lifecycle method is called through reflection
        invokeWebViewMethod("onPause");
        // Cookie syncing stops while the screen is paused and restarts in onResume.
        CookieSyncManager cookieSync = CookieSyncManager.getInstance();
        cookieSync.stopSync();
        // Cleared so that showNoConnectionDialog does not open a dialog while the activity is not
        // in the foreground.
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requestPermissions calls in ChromeClient. The result is used only
        // while a prompt is pending, and anything else goes to the base class.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array counts as denied. Otherwise every entry must be granted, so
            // [GRANTED, DENIED] gives false.
            boolean permissionsGranted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
            // Answers the page without retaining the decision, then clears both fields so a later
            // result with code 1 cannot answer a stale prompt.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionsGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // WebView lifecycle method is called through reflection
        invokeWebViewMethod("onResume");

        CookieSyncManager cookieSync = CookieSyncManager.getInstance();
        cookieSync.startSync();
        // Set after the WebView resumes, which lets showNoConnectionDialog show dialogs again.
        resumed = true;
    }

    /**
     * Invoked when the activity may be temporarily destroyed.
     * Save the current state of the WebView here so we can restore the WebView when the activity is re-created
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null)
            webView.saveState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //endregion

    //Track the last URL loaded so we can reload it when retry button clicked
    private String lastUrl;
    /**
     * Tracks whether the activity is between onResume and onPause.
     */
    private boolean resumed;
    private int pendingRequestCode = -1;
    /**
     * Both location permissions are requested together, always with request code 1.
     */
    private static String[] locationPermissions = new String[] {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * When true, ordinary links leave the app through handleUrl's external branch, and sms links
     * take that branch too instead of the dedicated one.
     */
    private boolean openLinksExternally = false;

    /**
     * Set true by onPageStarted and false by onPageFinished, and read by onCreateOptionsMenu to
     * start the spinner for a load already in progress.
     */
    private boolean loading = false;

    private boolean geolocationEnabled = false;

    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt between the permission request and its result. Both fields are
     * null when nothing is pending.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Decides for each navigation whether the WebView loads the URL, and shows the retry dialog on
     * load errors.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last URL handleUrl dealt with, whether loaded or handed to another app. An
         * about:blank navigation uses it to go back to where the user was.
         */
        String currentUrl = "";

        /**
         * Acts only when the failing URL equals lastUrl, which filters out errors from
         * sub-resources of the page. It replaces the error page with about:blank and then offers a
         * retry.
         */
        private void showNoConnectionDialog(final WebView wv, final String failedUrl) {
            if (lastUrl != null && lastUrl.equals(failedUrl)) {
                // Remove the current URL from the history

                wv.loadUrl("about:blank");
                // A dialog needs a live, visible activity window, so none is shown while paused or
                // finishing.
                if (resumed && !isFinishing()) {
                    // Show dialog
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1602627873_6932aefda8.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // onPageStarted never stores about:blank, so lastUrl still holds the
                            // failed page when Retry is pressed.
                            if (lastUrl != null)
                                wv.loadUrl(lastUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // Create the alert dialog and show it.
                    builder.create().show();
                }
            }
        }

        /**
         * Records the URI as currentUrl before trying. Any exception from building or starting the
         * intent shows a toast and returns false, and callers in handleUrl ignore that result.
         */
        private boolean launchExternalIntent(Uri uri, String protocol) {
            currentUrl = uri.toString();
            try {
                Intent intent = FeatureFlags.createIntent(uri, protocol);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * typeNotAllowed is the string resource shown when no app can take the intent. Passing 0
         * suppresses the toast.
         */
        private boolean launchIntent(String action, Uri uri, int typeNotAllowed) {
            currentUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);

                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (typeNotAllowed != 0)
                    Toast.makeText(getApplicationContext(), typeNotAllowed, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URI itself because it was handed
         * elsewhere or replaced, and false to let the WebView load it. The order matters: special
         * URIs first, then fixed external schemes, then the external-links mode, then the internal
         * cases.
         */
        private boolean handleUrl(WebView webView, Uri uri) {
            String protocol = uri.getScheme();
            String uriString = uri.toString();

            // DETERMINE IF THIS IS AN ANDROMO SPECIAL PROTOCOL (E.G., ANDROMO://________)
            // /////////////////////////////////////////////////////////////////////////////////////////////////////
            if (UriInspector.isAndromoUri(uri)) {
                // Special app URIs are never loaded in the WebView. A toast reports failure, and
                // the URI is still recorded as currentUrl.
                if (!FeatureFlags.openAndromoUri(Website_1602627873_6932aefda8.this, uri))
                    Toast.makeText(getApplicationContext(), Website_1602627873_6932aefda8.this.getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                currentUrl = uri.toString();
                return true;
            }

            // HANDLE PROTOCOLS THAT ALWAYS OPEN IN AN EXTERNAL APP
            // /////////////////////////////////////////////////////////////////////////////////////////////////////
            if ("tel".equals(protocol)) {
                // Phone links open the dialer with the number pre-filled via ACTION_DIAL, after
                // the URI is normalized and rebuilt.
                launchIntent(Intent.ACTION_DIAL, UriBuilder.build(UriInspector.normalize(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            // With openLinksExternally false, an "smsto:" link goes through launchExternalIntent.
            // With it true, the same link skips this and reaches the external branch below.
            if (!openLinksExternally && ("sms".equals(protocol) || "smsto".equals(protocol))) {
                launchExternalIntent(UriBuilder.build(uri, 5432), protocol);
                return true;
            }
            // Mail, map, store and video links each open with ACTION_VIEW, and each shows its own
            // toast when no app can handle it.
            if ("mailto".equals(protocol)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(protocol)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(protocol)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(protocol)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // EXTERNAL LAUNCH MODE WILL ALWAYS BE FOR REGULAR HTTP/HTTPS NAVIGATION
            // /////////////////////////////////////////////////////////////////////////////////////////////////////
            if (openLinksExternally) {
                // Build the URI
                Uri newUri = null;
                // newUri stays null until buildExternal succeeds, which lets the catch below tell
                // a build failure from a launch failure.
                String newUrl = null;
                try {
                    // Excluded URIs are left to the WebView
                    if (UriInspector.isExcluded(uri)) {
                        // No processing of the URI, just let the WebView handle it
                        currentUrl = uriString;
                        // Excluded URIs are loaded by the WebView even in external mode.
                        return false;
                    }

                    newUri = UriBuilder.buildExternal(uri);
                    newUrl = newUri.toString();

                    // Non-excluded links are rebuilt by buildExternal and opened outside the
                    // WebView.
                    FeatureFlags.openInBrowser(webView.getContext(), newUrl);
                } catch (ActivityNotFoundException ex) {
                    // After this toast, control continues to the caching step below, and the
                    // method still returns true.
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    // Other failures pick the text to show. An excluded URI is shown through
                    // formatDisplayUrl, a built URI as newUri, and otherwise the original URI.
                    if (UriInspector.isExcluded(uri)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.formatDisplayUrl(UriInspector.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    } else {
                        // A non-null newUri means the failure came after building, so the rebuilt
                        // URL is the one reported and cached.
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                            currentUrl = newUrl;
                            return true;
                        } else
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriInspector.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }

                    // Either way the WebView is kept from loading the link.
                    currentUrl = uriString;
                    return true;
                }

                // Cache the URI and return true since it was handled by the activity manager
                currentUrl = newUrl;
                // The WebView does not load the link because it was opened outside.
                return true;
            }

            // INTERNAL LAUNCH MODE WILL ALWAYS BE FOR REGULAR HTTP/HTTPS NAVIGATION
            // /////////////////////////////////////////////////////////////////////////////////////////////////////

            // Let the WebView load its own built-in asset
            if ("file:///android_asset/webkit/".equals(uriString)) {
                // The WebView's own built-in asset is always loaded directly.
                return false;
            }

            // Don't cache about:blank
            if ("about:blank".equalsIgnoreCase(uriString)) {
                // Go back to the previous URL; if it used a scheme handled by another app,
                // handle it again instead of loading it in the WebView.
                Uri previousUri = Uri.parse(currentUrl);
                boolean navigateWithIntent = false;
                if (previousUri != null) {
                    protocol = previousUri.getScheme();
                    if ("andromo".equals(protocol)
                            || "tel".equals(protocol)
                            || "mailto".equals(protocol)
                            || "geo".equals(protocol)
                            || "market".equals(protocol)
                            || "vnd.youtube".equals(protocol)
                            || "sms".equals(protocol)
                            || "smsto".equals(protocol))
                        navigateWithIntent = true;
                }
                if (navigateWithIntent) {
                    // Passes the earlier URI back into handleUrl, which also updates currentUrl
                    // again.
                    handleUrl(webView, previousUri);
                } else {
                    webView.loadUrl(currentUrl);
                    return true;
                }
                return true;
            }

            // Cache the URI and return false since it wasn't handled by the activity manager
            currentUrl = uriString;
            // Normal internal navigation: the WebView loads the URL, and it is cached as the point
            // to return to.
            return false;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the loading state that onPageStarted began, and collapses the refresh spinner
            // if the menu exists.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager cookieSync = CookieSyncManager.getInstance();
            // Flushes cookies after every page finishes.
            cookieSync.sync();
            if (url.equals("about:blank")) {
                // When the blank page replaces a failed load, the history is cleared so Back
                // cannot return to the blank page or the entries before it.
                view.clearHistory();
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is excluded so that refresh and Retry keep pointing at the real page.
            if (!url.equals("about:blank"))
                lastUrl = url;
            loading = true;
            // Expands the refresh item as a loading indicator. onPageFinished collapses it.
            animateRefreshItem();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Error callback for older platform versions, which passes only the failing URL
            // string.
            showNoConnectionDialog(view, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This newer callback also fires for sub-resources, so the lastUrl comparison inside
            // showNoConnectionDialog limits the dialog to the main page.
            showNoConnectionDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and drops the view held in the field. Returning true tells the platform the
            // app handled the crash, so it does not end the process, and later code then finds
            // webView null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Adds no interception, so every request loads normally.
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // API 24 and later pass a request object. Only its URL matters, and it goes through
            // the same handleUrl logic.
            Uri uri = request.getUrl();
            return handleUrl(webView, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
            // A null or empty URL is never loaded. It is recorded as currentUrl and reported as
            // handled.
            if (urlString != null && !urlString.equals(""))
                return handleUrl(webView, Uri.parse(urlString));
            else {
                currentUrl = urlString;
                return true;
            }
        }
    }

    /**
     * Grants storage quota and handles the page's location permission prompts.
     */
    final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size. For example, an estimate of 5 MB gives a 10 MB
            // quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // There are three outcomes: deny if the feature is off, allow at once if both
            // permissions are held, or store the prompt and ask the user.
            if(!geolocationEnabled)
                // Geolocation is turned off, deny the request
                callback.invoke(origin, false, false);
            else if (ContextCompat.checkSelfPermission(Website_1602627873_6932aefda8.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website_1602627873_6932aefda8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Permissions already granted
                callback.invoke(origin, true, false);
            } else {
                // Store the callback and origin so we can handle it when the activity receives the result of the permissions request
                pendingGeoCallback = callback;
                // Stored before any dialog or request, because the dialog listeners and
                // onRequestPermissionsResult read these fields rather than the arguments.
                pendingGeoOrigin = origin;

                // Check if we need to present an explanation before requesting permissions
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1602627873_6932aefda8.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website_1602627873_6932aefda8.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The rationale text explains the request before the system prompt appears
                    // again.
                    String reason = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // OK starts the system request with code 1, whose result arrives in
                            // onRequestPermissionsResult. Cancel denies the stored prompt at once.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User has denied permission temporarily
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website_1602627873_6932aefda8.this, locationPermissions, 1);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog without a button is handled like Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Treat cancel as a denial
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    // Yes. Then show the reason
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website_1602627873_6932aefda8.this);
                    // The same listener serves both buttons and tells them apart by the which
                    // value.
                    builder.setMessage(reason)
                            .setPositiveButton(android.R.string.ok, clickListener)
                            .setNegativeButton(android.R.string.cancel, clickListener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    // Request the permission. The result will be received in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(Website_1602627873_6932aefda8.this, locationPermissions, 1);
                }
            }
        }
    }

    //region Helpers
    protected final void animateRefreshItem() {
        // Does nothing before the menu is created. onCreateOptionsMenu calls this again if a load
        // is already running.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }
    //endregion

}
