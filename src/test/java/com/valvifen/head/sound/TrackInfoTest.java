/*
 * Tests the audio player's track context menu: the info dialog for bundled tracks and for live
 * streams, and the set-as ringtone, notification and alarm jobs. setUp makes async lookups run
 * inline, turns the device offline, refuses the cache service binding, mounts external storage and
 * starts two local HTTP servers. One server serves a status page at /7.html and the other has no
 * pages at all. start() builds a player bound to a fresh audio service, with an optional
 * live-stream list. Set-as requests are popped from the started services, run by hand, and
 * answered through the local broadcasts collected here.
 */
package com.valvifen.head.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's track info dialog and its "set as" ringtone, notification and alarm jobs,
 * with the device's metadata, settings and storage as Robolectric supplies them.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * This is both the asset folder of the bundled tracks and the playlist key given to
     * live-stream lists.
     */
    static final String FOLDER = "Audioplayer_1592709002_1ab01d5281/playlist_2";
    /**
     * The storage permission is granted or denied per test and compared with what the screen
     * requests.
     */
    static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Both servers bind port 0, so a free port is chosen; stream URLs are built from
     * getAddress().getPort().
     */
    HttpServer server;
    HttpServer pagelessServer;

    @Before
    public void setUp() throws Exception {
        // Lookups run as soon as they are started; their results arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Offline, the player builds its list of bundled tracks itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Binding the cache service is refused, so only the audio service is bound in these tests.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // Set-as writes into shared storage, which must be reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body holds comma-separated fields. The live-stream test expects 12 listeners, 40 as
        // the peak, 9 unique listeners, 128 kbps, and everything after 128 as the song title,
        // commas included.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Evening news, live</body></html>".getBytes("UTF-8");
            // The length is sent up front because the whole body is written in one go.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // No context is registered, so every request to this server gets a 404; it stands for a
        // stream with no status page.
        pagelessServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pagelessServer.start();
        // Both the success and the error actions are collected, so a count of one shows that no
        // error came too.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the servers without waiting, freeing their ports for the next test.
        server.stop(0);
        pagelessServer.stop(0);
    }

    @Test
    public void infoOnBundledTrackShowsItsMetadata() throws Exception {
        // The device reads these tags from the low tone's file; the middle tone's file has none.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        String lowSource;
        // openFd gives the same start offset the player's descriptor will have, so lowSource
        // matches the key the transform produces.
        try (AssetFileDescriptor low = app.getAssets().openFd(FOLDER + "/low_tone.wav")) {
            lowSource = "asset at " + low.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(lowSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep hum");
        ShadowMediaMetadataRetriever.addMetadata(lowSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        ShadowMediaMetadataRetriever.addMetadata(lowSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Plain Tones");
        ShadowMediaMetadataRetriever.addMetadata(lowSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // The metadata is registered before the screen starts, so the first lookup finds it.
        Audioplayer_1592709002_1ab01d5281 player = start();

        Dialog dialog = showInfo(player, 0);
        assertEquals("Deep hum", text(dialog, R.id.title_text));
        assertEquals("Tone Band", text(dialog, R.id.artist_text));
        assertEquals("Plain Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        // A bundled track has no stream status, so its heading stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());

        // Robolectric prepares a managed dialog only when it first creates it: a fresh screen.
        dialog = showInfo(start(), 1);
        // Without tags, the title falls back to the playlist title, the description is shown, and
        // the artist, album and year rows are hidden.
        assertEquals("Middle tone", text(dialog, R.id.title_text));
        assertEquals("A plain 440 Hz tone", text(dialog, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_text, R.id.year_line, R.id.year_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void infoOnLiveStreamShowsItsStatusPage() throws Exception {
        // The first stream's server serves /7.html, while the second stream's server serves no
        // page at all.
        String[] streams = {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream",
                "http://127.0.0.1:" + pagelessServer.getAddress().getPort() + "/stream"};

        Dialog dialog = showInfo(start(streams), 0);
        String lineEnd = System.getProperty("line.separator");
        // The title is the track title, a blank line, then the song title from the status page,
        // joined with the platform line separator.
        assertEquals("Radio 0" + lineEnd + lineEnd + "Evening news, live", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Stream is online"));
        assertTrue(status, status.contains("Listeners: 12 (unique: 9)"));
        assertTrue(status, status.contains("Peak listeners: 40"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));

        // A fresh screen is used again, because the dialog is prepared only when first created.
        dialog = showInfo(start(streams), 1);
        assertEquals("Radio 1", text(dialog, R.id.title_text));
        // With no status page, the status text is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void setAsSoundCopiesAddsAndMakesItTheDefault() throws Exception {
        // Both permissions are granted, so the job can copy the file and change the default sound.
        shadowOf(app).grantPermissions(STORAGE, "android.permission.WRITE_SETTINGS");
        Audioplayer_1592709002_1ab01d5281 player = start();
        byte[] sound;
        try (InputStream in = app.getAssets().open(FOLDER + "/low_tone.wav")) {
            // The asset's bytes are kept to compare with what the stored copy holds.
            sound = in.readAllBytes();
        }
        // Menu group 1 ringtone, 2 notification, 3 alarm; the RingtoneManager types are 1, 2, 4.
        String[][] kinds = {{"1", "1", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE},
                {"2", "2", Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION},
                {"3", "4", Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM}};
        // Each row holds the menu group, the RingtoneManager type, the public folder and the
        // MediaStore flag column.
        for (String[] kind : kinds) {
            int type = Integer.parseInt(kind[1]);
            broadcasts.clear();
            // Track 0 is the low tone, whose bundled file is copied.
            player.onContextItemSelected(menuItem(Integer.parseInt(kind[0]), 0));
            runRingtoneService();

            // The default is a MediaStore row marked as this kind only, in its public folder, holding the sound.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            // The default URI must resolve to a row; moveToFirst fails if the content resolver has
            // no such entry.
            try (Cursor row = app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("low_tone.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                // For example, a ringtone lands under a RELATIVE_PATH beginning with the ringtones
                // directory.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(kind[2]));
                for (String[] other : kinds) {
                    // Rows are compared by reference, so this kind's flag must be 1 and the other
                    // two must be 0.
                    assertEquals(other == kind ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(other[3])));
                }
            }
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertArrayEquals(sound, in.readAllBytes());
            }
            // Exactly one broadcast, the success one, is expected for each kind, since the list is
            // cleared before each.
            assertEquals(1, broadcasts.size());
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0).getAction());
        }
    }

    @Test
    public void deniedStorageSetsNothing() {
        shadowOf(app).grantPermissions("android.permission.WRITE_SETTINGS");
        shadowOf(app).denyPermissions(STORAGE);
        Audioplayer_1592709002_1ab01d5281 player = start();
        player.onContextItemSelected(menuItem(1, 0));
        // Choosing set-as without storage asks for that permission first.
        assertEquals(STORAGE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 1 with result -1, which is PERMISSION_DENIED, refuses the request.
        player.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{-1});

        // Neither a service request nor a new default ringtone follows the refusal.
        assertNull(nextRingtoneRequest());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamCannotBeSet() {
        shadowOf(app).grantPermissions(STORAGE, "android.permission.WRITE_SETTINGS");
        Audioplayer_1592709002_1ab01d5281 player = start("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // Group 3 is alarm, and track 0 is a live stream, which cannot be copied.
        player.onContextItemSelected(menuItem(3, 0));

        // The toast names the sound kind through the alarm sound string.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextRingtoneRequest());
    }

    /**
     * Starts the player bound to the audio service. Given stream URLs, the service already holds
     * the player's list made of those live streams, and the player takes it up.
     */
    private Audioplayer_1592709002_1ab01d5281 start(String... streams) {
        // Each call uses its own service, so lists do not carry over between screens.
        AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
        if (streams.length > 0) {
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.key = FOLDER;
            String[] titles = new String[streams.length];
            String[] types = new String[streams.length];
            for (int i = 0; i < streams.length; i++) {
                titles[i] = "Radio " + i;
                types[i] = "LIVE";
            }
            // The descriptions array is left full of nulls; every track is typed LIVE.
            builder.addTracks(streams, titles, new String[streams.length], types);
            audioService.setPlaylist(builder.build());
        }
        // Robolectric hands out no binder by itself, so binding the START intent returns this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.valvifen.head.sound.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        Audioplayer_1592709002_1ab01d5281 player = Robolectric.buildActivity(Audioplayer_1592709002_1ab01d5281.class).setup().get();
        // Idling delivers the binding and the lookup results posted to the main looper.
        shadowOf(getMainLooper()).idle();
        return player;
    }

    private static RoboMenuItem menuItem(int group, int trackIndex) {
        // The item id carries the track index and the group carries the action, which is how the
        // screen receives them.
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        return item;
    }

    /** Chooses "info" on the track's context menu and returns the dialog shown at the end. */
    private static Dialog showInfo(Audioplayer_1592709002_1ab01d5281 player, int trackIndex) {
        // Group 6 selects info.
        player.onContextItemSelected(menuItem(6, trackIndex));
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Only visible views are read here; hidden ones are checked through getVisibility
        // directly.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private Intent nextRingtoneRequest() {
        Intent intent;
        // Other started services are popped and discarded until a SetRingtoneService intent is
        // found, or null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Runs the service the screen started, as the device would. */
    private void runRingtoneService() {
        Intent intent = nextRingtoneRequest();
        assertNotNull(intent);
        // The job runs synchronously, and idling then delivers its broadcasts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }
}
