/*
 * Shows a swipeable gallery of photos read from the app's assets, with menus to toggle captions,
 * share the current photo or set it as wallpaper. The file names, titles and captions come from
 * three string-array resources that are read by the same position. onCreate creates the image
 * loader, registers the wallpaper receiver, attaches the adapter to the pager and can jump to an
 * index passed in the intent. The adapter builds one PhotoViewerFragment per position and keeps
 * weak references so caption changes can reach fragments that already exist. Sharing copies the
 * asset into internal storage behind a content URI; setting a wallpaper first asks for write
 * permission, then copies the asset to the public Pictures folder, looks up its media-store URI
 * and offers a "set as" chooser, and the receiver shows a success toast only while
 * wallpaperSetPending is true.
 */
package com.valvifen.head.sound;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity registers itself as the pager's page-change listener in onCreate, so scrolling and
 * page selection both push the current caption state into the visible fragments.
 */
public class Photogallery_1595381937_7fe804ff77_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /* -------------------------------------------------------------------------------------------
     * Pager adapter
     * ------------------------------------------------------------------------------------------- */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps a page position to the fragment last instantiated there. Weak references let the
         * caption toggle reach fragments the pager still holds without keeping destroyed fragments
         * alive.
         */
        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count comes from the file array alone; getItem indexes the title and caption
            // arrays by the same position, so those arrays need at least as many entries.
            return getResources().getStringArray(R.array.Photogallery_1595381937_7fe804ff77_photo_files).length;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns null only when resources are unavailable or an array lookup yields null;
            // otherwise every valid position gets a fragment.
            Resources resources = getResources();
            if (resources != null) {
                String[] photoFiles   = resources.getStringArray(R.array.Photogallery_1595381937_7fe804ff77_photo_files);
                String[] photoTitles   = resources.getStringArray(R.array.Photogallery_1595381937_7fe804ff77_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Photogallery_1595381937_7fe804ff77_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    String path = photoFiles[position];
                    // Asset paths are relative to the assets root; getAssetPath adds the same
                    // folder prefix, so the two must stay in sync or sharing and wallpaper will
                    // read a different file than the one shown.
                    path = "Photogallery_1595381937_7fe804ff77/gallery_3/" + path;
                    // captionsShown is read when the fragment is created, so a fragment built
                    // after a toggle starts in the new state; imageLoader must already be set,
                    // which onCreate ensures.
                    return PhotoViewerFragment.newInstance(path, photoTitles[position],
                                                 photoCaptions[position], captionsShown, imageLoader);
                }
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns a fragment the FragmentManager already holds for this
            // position or calls getItem to make one; the cast relies on getItem only returning
            // PhotoViewerFragment.
            Object object = super.instantiateItem(container, position);
            if (object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) object;

                // Any older reference for this position is cleared before being replaced, so the
                // map only reaches the latest fragment per page.
                WeakReference<Fragment> oldFragmentRef = fragments.get(position);
                if (oldFragmentRef != null) {
                    oldFragmentRef.clear();
                }

                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry stays in the map after clearing; later lookups get a reference whose get()
            // is null, and the caption loop skips it.
            super.destroyItem(container, position, object);

            WeakReference<Fragment> fragmentRef = fragments.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Properties
     * ------------------------------------------------------------------------------------------- */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int currentIndex = -1;
    /**
     * When true, onCreate opens the page given by the "index_position" intent extra instead of the
     * first page.
     */
    private boolean useIntentIndex = true;

    /*!
     * \brief Whether the set as wallpaper feature is enabled.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    /*!
     * \brief Whether the share feature is enabled.
     */
    private boolean shareEnabled = true;
    /*!
     * \brief Whether captions are shown by default.
     */
    private boolean captionsDefault = true;
    /*!
     * \brief The receiver for the wallpaper changed event to show a toast to the user.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    /*!
     * \brief Whether a wallpaper set is pending.
     */
    private boolean wallpaperSetPending = false;
    /*!
     * \brief The current caption state: whether captions are shown or not.
     */
    private boolean captionsShown = captionsDefault;
    /**
     * Stays null until onCreate sets it, which happens before the adapter creates any fragment.
     */
    private ImageLoader imageLoader = null;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AdHelper adHelper = new AdHelper();
    /**
     * Set to 2 by requestWritePermission and read by the rationale dialog's callback;
     * onRequestPermissionsResult only handles code 2, so both request paths must use that value.
     */
    private int permissionRequestCode;

    public Photogallery_1595381937_7fe804ff77_Content() {
    }

    /* -------------------------------------------------------------------------------------------
     * Content interface implementation
     * ------------------------------------------------------------------------------------------- */
    @Override
    protected String getActivityTitle() {
        return getString(R.string.Photogallery_1595381937_7fe804ff77_activity_title);
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.photo_main);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public int getThemeResId() {
        // Unpinned detail themes are swapped for their pinned counterparts; any other theme passes
        // through unchanged.
        int themeResId = super.getThemeResId();

        if (themeResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            themeResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        else if (themeResId == R.style.DetailOverrides_UnpinnedNoImage) {
            themeResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return themeResId;
    }

    @Override
    protected boolean isAdsEnabled() {
        return true;
    }

    @Override
    public void loadAds() {
        super.loadAds();
        // The content banner is also shown at the end of onCreate.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    /* -------------------------------------------------------------------------------------------
     * Analytics helpers
     * ------------------------------------------------------------------------------------------- */
    @Override
    protected String getActivityType() {
        return "Photo";
    }

    /* -------------------------------------------------------------------------------------------
     * Interstitial
     * ------------------------------------------------------------------------------------------- */
    @Override
    protected boolean isFeatureAllowed() {
        // Interstitial gating is delegated to the shared ad helper.
        return adHelper.isEnabled(this, "none");
    }

    /* -------------------------------------------------------------------------------------------
     * Options menu
     * ------------------------------------------------------------------------------------------- */
    /*!
     * \brief onCreateOptionsMenu Handler for when the options menu is created.
     * Sets to remove the captions and wallpaper items if necessary for this configuration.
     * \param menu The Menu that's being created.
     * \return The result of the superclass handler.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Items are removed after inflating rather than added conditionally, so the menu resource
        // must contain the captions and set_as_wallpaper ids.
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // Add the share menu item as a separate action item
        if (shareEnabled) {
            // The share item is added in code with R.id.share as its id, which is what
            // onOptionsItemSelected matches on.
            MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.captions) {
            // Toggle the captions state
            captionsShown = !captionsShown;

            // Update the current fragment & force a redraw
            int position = pager.getCurrentItem();
            // Forcing redraws the visible page right away.
            refreshFragment(position, captionsShown, true);

            // Mark all other fragments as needing to be refreshed, then return
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // A fragment is null when the page was never built or its reference was cleared;
                // such pages pick up captionsShown from getItem or from refreshFragment when they
                // come into view.
                PhotoViewerFragment fragment = null;
                WeakReference<Fragment> fragmentRef = pagerAdapter.fragments.get(i);
                if (fragmentRef != null) {
                    fragment = (PhotoViewerFragment) fragmentRef.get();
                }

                // The current page is skipped because it was already refreshed with force; the
                // others are updated without forcing a redraw.
                if (i != position && fragment != null) {
                    fragment.updateCaptions(captionsShown, false);
                }
            }
            return true;
        }
        else if (id == R.id.set_as_wallpaper) {
            // The wallpaper action always goes through the permission check; applyWallpaper runs
            // at once if write access is granted, or later from onRequestPermissionsResult.
            requestWritePermission();
            return true;
        }
        else if (id == R.id.share) {
            // createShareChooser returns null when sharing is off or the copy failed, in which
            // case nothing is started.
            Intent intent = createShareChooser(pager.getCurrentItem());
            if (intent != null) {
                startActivity(intent);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* -------------------------------------------------------------------------------------------
     * Context menu
     * ------------------------------------------------------------------------------------------- */
    /*!
     * \brief onCreateContextMenu Handler for when the context menu is created.
     * Adds the wallpaper and share items if they are enabled for this configuration.
     * \param menu The Menu that's being created.
     * \param v The View for which the context menu is bring built.
     * \param menuInfo The extra info to create the context menu with.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);

        if (wallpaperEnabled) {
            // Each item gets item id 0 and is told apart by group id: 1 for wallpaper and 3 for
            // share, matching the switch in onContextItemSelected.
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    public boolean onContextItemSelected (MenuItem item) {
        // The -1 check hands the item to the superclass when the pager reports no current page.
        int position = pager.getCurrentItem();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    requestWritePermission();
                }
                break;
            }

            // Group 2 is consumed without doing anything; no item in that group is added here.
            case 2: {
                break;
            }

            case 3: {
                if (shareEnabled) {
                    Intent intent = createShareChooser(position);
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Groups other than 1, 2 and 3 fall back to the superclass; every handled group
            // returns true below.
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /* -------------------------------------------------------------------------------------------
     * Lifecycle
     * ------------------------------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle(R.string.Photogallery_1595381937_7fe804ff77_activity_title);

        // Starts from the default, then takes the saved "CaptionState" value, which is true when
        // the key is missing.
        captionsShown = captionsDefault;
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        // This must run before the adapter is created, because getItem passes imageLoader into
        // every fragment.
        imageLoader = ImageLoader.getInstance(this);

        // Registered here and unregistered in onDestroy; the receiver only shows its toast when
        // wallpaperSetPending is true.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // Create the adapter that returns a photo viewer fragment for each photo.
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the adapter.
        pager = findViewById(R.id.pager);
        // The 16dp gap between pages is converted to pixels for this screen; at a density of 2.0
        // it becomes 32 pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        // Page changes call onPageScrolled and onPageSelected below, which refresh captions.
        pager.setOnPageChangeListener(this);

        // A missing extra or a value of -1 leaves the pager on page 0; any other value is applied
        // without animation before the first page is shown.
        if (useIntentIndex) {
            int pos = -1;
            Bundle intentExtra = getIntent().getExtras();
            if (intentExtra != null) {
                pos = intentExtra.getInt("index_position", -1);
            }

            if (pos != -1) {
                pager.setCurrentItem(pos, false);
            }
        }

        // Shows the content banner once the layout is in place, the same call loadAds makes.
        AdManager.showBanner(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back.
            outState.putBoolean("CaptionState", captionsShown);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The caption state is restored before calling super, so the field already holds the saved
        // value while the superclass restores state.
        if (savedInstanceState != null) {
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /* -------------------------------------------------------------------------------------------
     * Page change listener implementation
     * ------------------------------------------------------------------------------------------- */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While swiping, the page being left and the next page can both be visible, so both are
        // refreshed; on the last page, position + 1 equals the count and refreshFragment ignores
        // it.
        refreshFragment(position, captionsShown, false);
        refreshFragment(position + 1, captionsShown, false);
    }

    @Override
    public void onPageSelected(int position) {
        // Clears the pager's pendingState before the newly selected page is refreshed.
        pager.pendingState = null;
        refreshFragment(position, captionsShown, false);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* -------------------------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------------------------- */
    /*!
     * \brief refreshFragment Helper function to refresh the fragment on the page given by
     * position.
     * \param position The position of the fragment to refresh.
     * \param captionsShown Whether the captions should be shown.
     * \param force Whether to force an immediate refresh.
     */
    private void refreshFragment(int position, boolean captionsShown, boolean force) {
        // Out-of-range positions are ignored. instantiateItem returns the existing fragment or
        // builds one through getItem, and also records its weak reference.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            PhotoViewerFragment fragment
                    = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.updateCaptions(captionsShown, force);
            }
        }
    }

    private Uri saveToPictures(int position, boolean overwrite) {
        String path = getAssetPath(position);
        File destFile = null;
        Uri destFileUri = null;
        if (path != "") {
            Uri fileUri = Uri.parse(path);
            if (fileUri != null) {
                String filename = fileUri.getLastPathSegment();
                String extension = filename.substring(filename.lastIndexOf("."));
                if (overwrite) {
                    if (filename == null || "".equals(filename)) {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                    else {
                        extension = filename.substring(filename.lastIndexOf("."));
                        filename = "wallpaper";
                    }
                }
                else if (filename == null || "".equals(filename)) {
                    filename = "image";
                    extension = ".jpg";
                }

                File pictureDir;
                // From Froyo on, the public Pictures directory comes from the platform; older
                // versions build the same path by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictureDir = new File(Environment.getExternalStoragePublicDirectory(
                                              Environment.DIRECTORY_PICTURES),
                                          File.separator + "Siren Head sound");
                }
                else {
                    pictureDir = new File(Environment.getExternalStorageDirectory()
                                          + File.separator + "Pictures"
                                          + File.separator + "Siren Head sound");
                }

                if (!pictureDir.exists()) {
                    pictureDir.mkdirs();
                }

                String destDirPath = pictureDir.getAbsolutePath();
                if (destDirPath != null) {
                    destDirPath = buildUniqueFileUri(destDirPath, filename, extension);
                }

                if (destDirPath != null) {
                    destFileUri = Uri.parse(destDirPath);
                    if (destFileUri != null) {
                        destFile = new File(destFileUri.getPath());
                    }
                }

                if (destFile != null) {
                    try {
                        // openFd only works for assets stored uncompressed in the package; a
                        // failure here lands in the catch below and makes the method return null.
                        AssetFileDescriptor assetFile
                                = getResources().getAssets().openFd(path);
                        copyAssetToFile(assetFile, destFile);

                        // The scan broadcast gets the new file indexed; findMediaUri later looks
                        // the file up by path and inserts a row itself if the scan has not
                        // finished.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destFileUri));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        destFileUri = null;
                    }
                }
            }

            // No URI is returned when the copy failed.
            return destFileUri;
        }

        return null;
    }

    /**
     * Only below Gingerbread, and only when WallpaperHelper reports that "set as" is unsupported,
     * is the asset streamed straight into the WallpaperManager; every other case goes through
     * setAsPicture and a chooser.
     */
    private void applyWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.isSetAsSupported()) {
            String path = getAssetPath(position);
            if (path != "") {
                try (InputStream s = getResources().getAssets().open(path)) {
                    // The flag is raised before setStream so the WALLPAPER_CHANGED broadcast finds
                    // it set and shows the success toast; it is lowered again if the stream fails.
                    wallpaperSetPending = true;
                    WallpaperManager.getInstance(this).setStream(s);

                    Analytics.logEvent("Photo", "Set as wallpaper", path);
                }
                catch (IOException e) {
                    wallpaperSetPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            setAsPicture(position);
        }
    }

    private void setAsPicture(int position) {
        if (!wallpaperEnabled) {
            return;
        }

        String path = getAssetPath(position);
        if (path != "") {
            // Because the method returned early unless wallpaperEnabled is true, this always saves
            // under the "wallpaper" base name.
            Uri destFileUri = saveToPictures(position, wallpaperEnabled);

            // A content URI is needed so the receiving app can open the photo; when the copy or
            // the lookup fails, photoUri is null and nothing is shown.
            Uri photoUri = destFileUri != null ? findMediaUri(this, new File(destFileUri.getPath())) : null;
            if (photoUri != null) {
                Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                attachIntent.setDataAndType(photoUri, "image/*");
                attachIntent.putExtra("mimeType", "image/*");
                // The grants let the app chosen in the chooser read and write the media-store
                // entry.
                attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                attachIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                Intent chooserIntent = Intent.createChooser(attachIntent,
                        getString(R.string.set_as_chooser_title));
                // Runs the chooser in a new task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Analytics.logEvent("Photo", "Set picture as", path);

                try {
                    startActivity(chooserIntent);
                }
                catch (ActivityNotFoundException e) {
                    // When no activity can handle the chooser, the helper's fallback is preferred;
                    // otherwise the asset is streamed directly to the WallpaperManager, with the
                    // same pending flag and failure toast as applyWallpaper.
                    if (WallpaperHelper.isFallbackAvailable()) {
                        WallpaperHelper.showFallback(this);
                    }
                    else {
                        // No app handles "set as", so set the wallpaper directly
                        try {
                            if (path != "") {
                                try (InputStream s = getResources().getAssets().open(path)) {
                                    wallpaperSetPending = true;
                                    WallpaperManager.getInstance(this).setStream(s);

                                    Analytics.logEvent("Photo", "Set as wallpaper", path);
                                }
                                catch (IOException ioException) {
                                    wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (NullPointerException npe) {
                            // Ignored
                        }
                    }
                }
            }
        }

    }

    private Intent createShareChooser(int position) {
        if (!shareEnabled) {
            return null;
        }

        // Returns null when sharing is disabled or the copy fails, and the menu handlers then
        // start nothing.
        Intent shareIntent = createShareIntent(position);
        if (shareIntent != null) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }
        return null;
    }

    /**
     * Copies the asset into the app's internal files directory under a name made of the current
     * time in milliseconds plus the asset's extension, such as "<millis>.jpg", and wraps it in an
     * ACTION_SEND intent whose stream is a content URI from the "<package>.provider" authority.
     */
    private Intent createShareIntent(int position) {
        if (!shareEnabled) {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        String assetPath = getAssetPath(position);
        String shareFileName = "";
        if (assetPath != "") {
            String extension = assetPath.substring(assetPath.lastIndexOf("."));
            shareFileName = System.currentTimeMillis() + extension;

            // Copy the asset photo to the internal files directory for sharing
            File destFile = new File(getFilesDir(), shareFileName);

            try (InputStream in = getAssets().open(assetPath);
                 FileOutputStream destOut = new FileOutputStream(destFile)) {

                // Copies in 1 KB chunks until read returns 0 or -1; both streams are closed by the
                // try-with-resources block.
                byte[] buff = new byte[1024];
                int read = 0;
                while ((read = in.read(buff, 0, buff.length)) > 0) {
                    destOut.write(buff, 0, read);
                }

                // Use our provider to get the content URI for our file
                Uri contentUri = FileProviderWrapper.getUriForFile(
                                     getApplicationContext(),
                                     getPackageName() + ".provider",
                                     destFile);
                // The read grant lets the receiving app open the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                return shareIntent;
            }
            catch (Exception e) {
                // Any failure during the copy or URI lookup yields null, and the menu handlers
                // then start nothing.
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the empty string as the result for "no photo" when position is negative or past the
     * end of the file array; otherwise the asset path with the same folder prefix getItem uses.
     */
    private String getAssetPath(int position) {
        Resources resources = getResources();
        String assetPath = "";

        if (position >= 0) {
            String[] photoFiles = resources.getStringArray(R.array.Photogallery_1595381937_7fe804ff77_photo_files);
            if (position < photoFiles.length) {
                String path = photoFiles[position];
                if (path != "") {
                    assetPath = "Photogallery_1595381937_7fe804ff77/gallery_3/" + photoFiles[position];
                }
            }
        }
        return assetPath;
    }

    /**
     * Looks up the media-store row whose _data column equals the file's absolute path and returns
     * the external images URI with that row's id appended; when no row exists yet it inserts one
     * and copies the file's bytes into it. Returns null if the file is missing or that copy fails.
     */
    private static Uri findMediaUri(Context context, File file) {
        String filename = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();

        Cursor data = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                     new String[] { MediaStore.Images.ImageColumns._ID }, "_data=? ", new String[]{ filename }, null);
        // Only the first matching row is used, and the cursor is closed on both the found and
        // not-found paths.
        if (data != null && data.moveToFirst()) {
            int id = data.getInt(data.getColumnIndex(MediaStore.MediaColumns._ID));
            data.close();
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            return uri;
        }
        if (data != null) {
            data.close();
        }

        // If the scanner has not indexed the file yet, a row is inserted directly so a content URI
        // exists right away. The media store refuses a given _data path and places the row's file
        // itself, so the row takes the file's name and the photo is written through its URI.
        if (file.exists()) {
            //  Add a new media record.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());

            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    InputStream in = new FileInputStream(file);
                    OutputStream out = resolver.openOutputStream(uri);
                    byte[] buff = new byte[8192];
                    int read;
                    while ((read = in.read(buff)) != -1) {
                        out.write(buff, 0, read);
                    }
                    out.close();
                    in.close();
                }
                catch (IOException e) {
                    return null;
                }
            }
            // May be null if the insert was refused, in which case setAsPicture does nothing.
            return uri;
        }

        return null;
    }

    private static String buildUniqueFileUri(String directory, String baseFileName, String extension) {
        int counter = 0;
        String filename = baseFileName + extension;
        File file = new File(directory, filename);
        while (file.exists()) {
            ++counter;
            filename = baseFileName + counter + extension;
            file = new File(directory, filename);
        }

        return "file://" + directory + File.separator + filename;
    }

    /**
     * Copies the asset through buffered streams in 8 KB chunks. Errors are printed and rethrown,
     * so saveToPictures' catch sets its URI to null.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFile, File destFile)
    throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buf = new byte[ 8192 ];

            input = new BufferedInputStream(assetFile.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destFile));

            int bytesRead;
            while ((bytesRead = input.read(buf)) != -1) {
                output.write(buf, 0, bytesRead);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (output != null) {
                    output.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * If write access is already granted, the wallpaper is applied to the current page at once.
     * Otherwise, when the system says a rationale should be shown, a confirm dialog asks first;
     * the permission is then requested with code 2, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestWritePermission() {
        permissionRequestCode = 2;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Photogallery_1595381937_7fe804ff77_Content.this,
                                                              new String[] { WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                        }
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL_STORAGE },
                                                  2);
            }
        }
        else {
            applyWallpaper(pager.getCurrentItem());
        }
    }

    private void showConfirmDialog(String textToConfirm, android.content.DialogInterface.OnClickListener callback) {
        // OK and Cancel share one callback; the listener passed in from requestWritePermission
        // only acts on BUTTON_POSITIVE, so Cancel just closes the dialog.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(textToConfirm)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .create()
                .show();
    }

    /* -------------------------------------------------------------------------------------------
     * Request permissions result handler
     * ------------------------------------------------------------------------------------------- */
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is interrupted, is treated like a
                // denial, and a denial does nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Applies the wallpaper to whatever page is current when the answer arrives.
                    applyWallpaper(pager.getCurrentItem());
                }
                return;
            }

            default: {
                // Unknown permission request
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /* -------------------------------------------------------------------------------------------
     * Wallpaper set broadcast receiver
     * ------------------------------------------------------------------------------------------- */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The wallpaper-changed broadcast also fires for changes made elsewhere; the pending
            // flag limits the toast to changes this activity started, and clearing it lets each
            // one toast only once.
            if (wallpaperSetPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperSetPending = false;
            }
        }
    }
}
