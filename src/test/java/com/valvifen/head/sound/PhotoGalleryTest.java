/*
 * Drives the photo gallery page over its bundled photos, titled Red, Green and Blue at positions 0
 * to 2. The tests cover the opening position, swiping, caption toggling across pages and
 * recreation, sharing through a content URI, saving a wallpaper copy under Pictures, setting the
 * wallpaper directly, and the permission-denied path. start builds the activity and idles the main
 * looper so the pager's fragments exist, and page reads them back through the pager adapter. Bytes
 * handed out by the gallery are compared with the asset itself, and tearDown resets Glide after
 * every test.
 */
package com.valvifen.head.sound;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.manager.RequestManagerRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PhotoGalleryTest {
    /**
     * The gallery's folder inside the app assets, also used as the path in asset URIs.
     */
    private static final String GALLERY = "Photogallery_1595381937_7fe804ff77/gallery_3/";

    /**
     * Kept so a test can recreate the activity.
     */
    private ActivityController<Photogallery_1595381937_7fe804ff77_Content> controller;

    private Photogallery_1595381937_7fe804ff77_Content start(Intent intent) {
        controller = Robolectric.buildActivity(Photogallery_1595381937_7fe804ff77_Content.class, intent).setup();
        // Idles so the pager's posted fragment work has run before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private static PhotoViewerFragment page(Photogallery_1595381937_7fe804ff77_Content gallery, int position) {
        // fragments is indexed by pager position, and each entry is unwrapped with get().
        return (PhotoViewerFragment) gallery.pagerAdapter.fragments.get(position).get();
    }

    private static String text(PhotoViewerFragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static boolean captionsVisible(PhotoViewerFragment page) {
        return page.getView().findViewById(R.id.photo_caption_panel).getVisibility() == View.VISIBLE;
    }

    /**
     * Glide and its application-wide request manager outlive a test. A load still running when a test ends posts
     * its answer to the main looper, which Robolectric then resets; a later load of the same photo joins that load
     * and would wait for ever. Each test gets a new Glide.
     */
    @After
    public void tearDown() throws Exception {
        // Glide.tearDown is static and not public, so it is called by reflection to drop the Glide
        // singleton.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        Field manager = RequestManagerRetriever.class.getDeclaredField("applicationManager");
        manager.setAccessible(true);
        // Clearing the cached application request manager makes the next load build a new one on
        // the new Glide.
        manager.set(RequestManagerRetriever.get(), null);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at the end of the stream, and also stops on 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Closes the stream it was given.
        in.close();
        return out.toByteArray();
    }

    private static byte[] asset(String name) throws IOException {
        return read(RuntimeEnvironment.getApplication().getAssets().open(GALLERY + name));
    }

    /** The folder the gallery saves its copies in: the one folder under Pictures, if any. */
    private static File picturesFolder() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // listFiles returns null when Pictures does not exist. The fallback names a file that does
        // not exist, so exists() checks fail instead of throwing.
        File[] folders = pictures.listFiles(File::isDirectory);
        return folders != null && folders.length == 1 ? folders[0] : new File(pictures, "none");
    }

    @Test
    public void opensOnFirstPhotoOrOnIndexExtra() {
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        assertEquals(0, gallery.pager.getCurrentItem());
        PhotoViewerFragment first = page(gallery, 0);
        assertEquals("Red", text(first, R.id.photo_title));
        assertTrue(captionsVisible(first));

        // Glide decodes the asset off the main thread and posts the photo back.
        ImageView photo = (ImageView) first.getView().findViewById(R.id.photo_image);
        // At most 1000 rounds of 10 ms on the looper clock plus 10 ms of real sleep, so about ten
        // seconds of real waiting.
        for (int i = 0; i < 1000 && photo.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // An interrupt ends the wait and leaves the assertion below to fail.
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertNotNull(photo.getDrawable());
        // A long press opens the photo's context menu.
        assertTrue(photo.performLongClick());

        // Starts a second gallery and overwrites controller; index_position chooses the opening
        // page.
        gallery = start(new Intent().putExtra("index_position", 2));
        assertEquals(2, gallery.pager.getCurrentItem());
        assertEquals("Blue", text(page(gallery, 2), R.id.photo_title));
    }

    @Test
    public void swipingShowsNextPhotoWithTitleAndCaption() {
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        // The pager needs an idle looper to lay out the new page before it is read.
        gallery.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, gallery.pager.getCurrentItem());
        PhotoViewerFragment second = page(gallery, 1);
        assertEquals("Green", text(second, R.id.photo_title));
        assertEquals("A plain green photo", text(second, R.id.photo_caption));
        assertTrue(captionsVisible(second));
    }

    @Test
    public void captionsItemHidesAndShowsPanelsAndSurvivesRecreation() {
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        // The captions item hides the panels on every page already created, including the
        // off-screen neighbour at position 1.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertFalse(captionsVisible(page(gallery, 0)));
        assertFalse(captionsVisible(page(gallery, 1)));

        // Jumps without smooth scrolling. Page 2, created after the toggle, still starts with
        // captions hidden.
        gallery.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(captionsVisible(page(gallery, 2)));

        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertTrue(captionsVisible(page(gallery, 2)));
        assertTrue(captionsVisible(page(gallery, 1)));

        // A third click hides the captions again, and that state must survive recreation.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        gallery = controller.get();
        int current = gallery.pager.getCurrentItem();
        assertFalse(captionsVisible(page(gallery, current)));
        // Checks both the current page and the page before it.
        assertFalse(captionsVisible(page(gallery, current - 1)));
    }

    @Test
    public void shareOffersContentUriWithTheAssetBytes() throws IOException {
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        shadowOf(gallery).clickMenuItem(R.id.share);

        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant lets the receiving app open the URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // A different authority from the assets provider: it serves the copy the gallery wrote.
        assertEquals("com.valvifen.head.sound.provider", uri.getAuthority());
        assertArrayEquals(asset("red.jpg"), read(gallery.getContentResolver().openInputStream(uri)));

        // With no room for the copy, share starts nothing.
        File files = gallery.getFilesDir();
        for (File file : files.listFiles()) {
            file.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        shadowOf(gallery).clickMenuItem(R.id.share);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void setAsWallpaperSavesCopyAndOffersAttachData() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, the copy goes ahead without a permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        // The copy is named wallpaper.jpg in the single folder under Pictures.
        assertArrayEquals(asset("red.jpg"), read(new FileInputStream(new File(picturesFolder(), "wallpaper.jpg"))));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // The attach intent points at a MediaStore URI, not at the file itself.
        assertEquals("media", attach.getData().getAuthority());
        assertArrayEquals(asset("red.jpg"), read(gallery.getContentResolver().openInputStream(attach.getData())));

        // A second copy takes the next free name.
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // The second copy gets the numeric suffix 1 because wallpaper.jpg exists.
        assertTrue(new File(picturesFolder(), "wallpaper1.jpg").exists());
    }

    @Test
    public void setAsWallpaperWithNoAppSetsTheWallpaper() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves, so the gallery falls back to WallpaperManager.
        shadowOf(app).checkActivities(true);
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        // The bitmap has been set on the system wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The system announces the change; the gallery then confirms it.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsWallpaperWithPermissionDeniedWritesNothing() {
        Photogallery_1595381937_7fe804ff77_Content gallery = start(null);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);

        // Without the permission, the gallery requests it with request code 2, which Robolectric
        // records as a started REQUEST_PERMISSIONS activity.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(gallery).getNextStartedActivity().getAction());
        // Denial is simulated by calling the result callback directly.
        gallery.onRequestPermissionsResult(2, new String[] { WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        // Nothing was written, so there is no single folder under Pictures.
        assertFalse(picturesFolder().exists());
        // No chooser was started after the denial.
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }
}
