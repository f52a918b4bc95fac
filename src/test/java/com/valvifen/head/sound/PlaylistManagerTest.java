/*
 * Tests the playlist manager intent service by building each request intent, running it through
 * Robolectric's IntentService controller, and then idling the main looper. Idling lets the local
 * broadcasts the manager posted reach the receiver registered in setUp. Outcomes are read from the
 * broadcast action's suffix and its STATUS extra. The manager's current playlist is static, so it
 * is shared between requests and tests. setUp clears it, and expand and saveExpanded put a list in
 * place before a SAVE or LOAD. The last test drives the player screen itself and replays the
 * requests it starts, to show that a second opening reads the saved file instead of expanding
 * again.
 */
package com.valvifen.head.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager driven with the intents the audio player sends, its files in the app's
 * files dir and its answers read from the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Requests are sent as PREFIX + "action." + name and replies arrive as PREFIX + "broadcast." +
     * name; name() and runStartedRequests strip these prefixes by their lengths.
     */
    static final String PREFIX = "com.valvifen.head.sound.Audioplayer_1592709002_1ab01d5281.PlaylistManager.";
    /**
     * Extra keys use their own prefix, which lacks the screen segment that PREFIX has, so FILENAME
     * becomes EXTRA + "FILENAME".
     */
    static final String EXTRA = "com.valvifen.head.sound.PlaylistManager.extra.";
    /**
     * The file name is relative to app.getFilesDir(), where the tests read, overwrite or damage
     * the saved playlist.
     */
    static final String FILE = "Audioplayer_1592709002_1ab01d5281_playlist.json";
    /**
     * These are the expected titles in the order of the track titles array resource, compared as
     * List.of(TITLES).
     */
    static final String[] TITLES = {"Low tone", "Middle tone", "High tone"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every matching broadcast is kept in arrival order; run clears the list before each request.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds the action names of the manager requests that the screen started, so the last test can
     * check that LOAD came before EXPAND.
     */
    final List<String> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so a list left by an earlier test
        // could otherwise satisfy a later assertion.
        Audioplayer_1592709002_1ab01d5281_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if each of its categories appears in the filter, so
        // broadcasts carrying the default category still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, which is
        // why run idles it before reading the list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * This is an explicit intent to the manager class; the file name may be null, as for CANCEL,
     * or empty, to exercise the error path.
     */
    Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, app, Audioplayer_1592709002_1ab01d5281_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    Intent load(String fileName) {
        // 86400000 ms is 24 hours, so a saved file whose timestamp is older than that is reported
        // as stale.
        return intent("LOAD", fileName).putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** Runs one request on the manager, then delivers its broadcasts; returns the last one. */
    Intent run(Intent request) {
        // Clearing first makes the broadcast returned below belong to this request alone.
        broadcasts.clear();
        // handleIntent runs onHandleIntent at once on the test thread, so the manager's work is
        // done when it returns.
        Robolectric.buildIntentService(Audioplayer_1592709002_1ab01d5281_PlaylistManager.class, request).create().handleIntent();
        // The manager's broadcasts are queued on the main looper and delivered only here.
        shadowOf(getMainLooper()).idle();
        // A request that posts no broadcast makes this get throw, so every request run through
        // here must answer at least once.
        return broadcasts.get(broadcasts.size() - 1);
    }

    static String name(Intent broadcast) {
        // For example, PREFIX + "broadcast.PLAYLIST_SAVED" yields "PLAYLIST_SAVED".
        return broadcast.getAction().substring(PREFIX.length() + "broadcast.".length());
    }

    static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    /** What the player does on refresh: hand the manager an empty list of its key, then EXPAND. */
    Intent expand() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The key is the bundled playlist folder, and the expanded playlist takes it as its
        // folder, as the first test asserts.
        builder.key = "Audioplayer_1592709002_1ab01d5281/playlist_2";
        // EXPAND fills the current list from the four array resources whose ids are passed below,
        // so an empty list of the right key must be current first.
        Audioplayer_1592709002_1ab01d5281_PlaylistManager.setCurrentPlaylist(builder.build());
        return run(intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1592709002_1ab01d5281_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1592709002_1ab01d5281_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1592709002_1ab01d5281_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1592709002_1ab01d5281_track_types));
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.getSize(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    void saveExpanded() {
        expand();
        // SAVE writes the current playlist, so expand runs first; the assertion fails early if the
        // save did not succeed.
        assertEquals("PLAYLIST_SAVED", name(run(intent("SAVE", FILE))));
    }

    @Test
    public void expandBuildsFromTheArraysThenSaveWritesTheFile() throws Exception {
        assertEquals("PLAYLIST_EXPANDED", name(expand()));
        Playlist playlist = Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of(TITLES), titles(playlist));
        // A bundled track keeps its bare file name as its uri and reports isAsset.
        assertEquals("low_tone.wav", playlist.getItem(0).uri);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Audioplayer_1592709002_1ab01d5281/playlist_2", playlist.folder);

        assertEquals("PLAYLIST_SAVED", name(run(intent("SAVE", FILE))));
        // The saved file is JSON in UTF-8, with the playlist key under "id" and one "items" entry
        // for each of the three tracks.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), FILE).toPath()), "UTF-8"));
        assertEquals("Audioplayer_1592709002_1ab01d5281/playlist_2", json.getString("id"));
        assertEquals(3, json.getJSONArray("items").length());
    }

    @Test
    public void expandHandsTheRunningAudioServiceTheExpandedTracks() {
        // As on a first open: the service holds the page's empty list of the same key.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audioplayer_1592709002_1ab01d5281/playlist_2";
        // A first open is simulated: the running service holds an empty list with the same key
        // that expand uses.
        service.setPlaylist(builder.build());
        expand();
        // After EXPAND, the service's own playlist carries the three titles, not only the
        // manager's static list.
        assertEquals(List.of(TITLES), titles(service.getCurrentPlaylist()));
    }

    @Test
    public void loadWithinMaxAgeGivesTheSavedTracks() {
        saveExpanded();
        // Clearing the current list makes LOAD the only step that can supply the titles checked
        // below.
        Audioplayer_1592709002_1ab01d5281_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(load(FILE));
        assertEquals("PLAYLIST_LOADED", name(loaded));
        Playlist playlist = Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist();
        assertEquals(List.of(TITLES), titles(playlist));
        // The PLAYLIST_LOADED broadcast names the loaded list through its PLAYLIST_ID extra.
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Audioplayer_1592709002_1ab01d5281/playlist_2", playlist.folder);
    }

    @Test
    public void loadOfAnOldFileIsStale() throws Exception {
        saveExpanded();
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // 90000000 ms is 25 hours, one hour past the 24-hour maximum age that load() passes.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Intent notLoaded = run(load(FILE));
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals("STALE", status(notLoaded));
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // No file of this name exists in the files dir, which gives NOT_FOUND rather than an
        // error.
        Intent notLoaded = run(load("missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals("NOT_FOUND", status(notLoaded));
    }

    @Test
    public void loadOfADamagedFileIsAnError() throws Exception {
        // This truncated JSON cannot be parsed, so it yields ERROR_LOADING, kept apart from the
        // missing-file case.
        Files.write(new File(app.getFilesDir(), FILE).toPath(), "{\"id\": \"Audioplayer_".getBytes("UTF-8"));
        Intent notLoaded = run(load(FILE));
        assertEquals("PLAYLIST_NOT_LOADED", name(notLoaded));
        assertEquals("ERROR_LOADING", status(notLoaded));
    }

    @Test
    public void anEmptyFileNameIsAnError() {
        // An empty name gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, with a status
        // that says which operation failed.
        Intent error = run(load(""));
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_LOADING", status(error));
        // A current playlist is expanded and saved first, so the SAVE below has a list to write.
        saveExpanded();
        error = run(intent("SAVE", ""));
        assertEquals("ERROR", name(error));
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelBeforeAQueuedLoadCancelsIt() {
        saveExpanded();
        IntentServiceController<Audioplayer_1592709002_1ab01d5281_PlaylistManager> manager =
                Robolectric.buildIntentService(Audioplayer_1592709002_1ab01d5281_PlaylistManager.class, load(FILE)).create();
        // CANCEL goes through onStartCommand, with start id 1, before the queued LOAD is handled.
        manager.get().onStartCommand(intent("CANCEL", null), 0, 1);
        broadcasts.clear();
        manager.handleIntent();
        shadowOf(getMainLooper()).idle();
        // Exactly one broadcast arrives, reporting the cancelled load as ERROR with status
        // CANCELLED_LOADING, and no PLAYLIST_LOADED follows.
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR", name(broadcasts.get(0)));
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(0)));
    }

    /** Runs the manager requests the screen has started, and the ones those lead to. */
    void runStartedRequests() {
        // getNextStartedService pops each started intent. Running one idles the looper, so
        // requests that the screen starts in response are picked up by this same loop until the
        // queue is empty.
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null; ) {
            // Other started services, such as the audio service, are popped and dropped.
            if (request.getComponent().getClassName().equals(Audioplayer_1592709002_1ab01d5281_PlaylistManager.class.getName())) {
                // Only the action name is recorded, for example "LOAD".
                started.add(request.getAction().substring(PREFIX.length() + "action.".length()));
                run(request);
            }
        }
    }

    List<String> shownTitles(Audioplayer_1592709002_1ab01d5281 screen) {
        // The titles come from the adapter of the screen's recycler, which is what the screen
        // shows.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void playerOpenedTwiceShowsTheSameListTheSecondTimeFromTheFile() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Robolectric hands out no binder by itself, so binding the START intent returns this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.valvifen.head.sound.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        // Binding the cache service is refused, so the screen runs without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        ActivityController<Audioplayer_1592709002_1ab01d5281> first =
                Robolectric.buildActivity(Audioplayer_1592709002_1ab01d5281.class).setup();
        runStartedRequests();
        // With no saved file, the first open loads, fails and falls back to EXPAND.
        assertEquals(List.of("LOAD", "EXPAND"), started);
        assertEquals(List.of(TITLES), shownTitles(first.get()));
        first.pause().stop().destroy();
        // The requests started while the screen closes are run here; afterwards the playlist file
        // exists.
        runStartedRequests();
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // The reference is kept so the second open can be shown to replace it.
        Playlist before = Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist();
        started.clear();
        ActivityController<Audioplayer_1592709002_1ab01d5281> second =
                Robolectric.buildActivity(Audioplayer_1592709002_1ab01d5281.class).setup();
        runStartedRequests();
        // On the second open LOAD comes first and EXPAND never runs.
        assertEquals("LOAD", started.get(0));
        assertFalse(started.contains("EXPAND"));
        assertEquals(List.of(TITLES), shownTitles(second.get()));
        // A different object is now current, so the shown list came from reading the file again.
        assertNotSame(before, Audioplayer_1592709002_1ab01d5281_PlaylistManager.getCurrentPlaylist());
    }
}
