/*
 * Robolectric tests that drive AudioCacheService through onStartCommand and run the intent
 * services it starts by hand, each with its recorded start intent. A local HttpServer answers
 * every path with the same 27000-byte SOUND, except for three paths. /missing.mp3 gets a 404,
 * .html paths get an HTML content type, and /slow.mp3 pauses after 100 bytes until the test
 * releases it. A LocalBroadcastManager receiver records each cache broadcast by its short action
 * name in arrival order, and the tests assert on that list, on the service's cache state and on
 * the files. Service starts are taken from the shadow application in order, so each helper
 * consumes the starts it looks for.
 */
package com.valvifen.head.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The audio cache service driven with its intents, the downloads served on 127.0.0.1, the
 * downloader, loader and saver run as the device would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * "ID3 tone " is 9 characters, repeated 3000 times: 27000 bytes, the body length each audio
     * answer declares.
     */
    static final byte[] SOUND = "ID3 tone ".repeat(3000).getBytes();

    final Application app = RuntimeEnvironment.getApplication();
    final List<String> broadcasts = new ArrayList<>();
    /**
     * Counts every request to the server, so a test can show a cached track was not fetched again.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Counted down once the slow answer has sent its first 100 bytes.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Released by the test to let the slow answer finish; the handler waits at most 5 seconds for
     * it.
     */
    final CountDownLatch slowRelease = new CountDownLatch(1);
    HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile; holds the Accept
     * header of the latest request.
     */
    volatile String accept;
    AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes a free port; url reads the one the server got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The .html answer is a 200 whose content type is not audio, so an answer of the
                // wrong kind is covered apart from a missing file.
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, SOUND.length);
                OutputStream out = exchange.getResponseBody();
                if (path.equals("/slow.mp3")) {
                    // Sends 100 bytes and flushes them so the downloader is already reading when
                    // the cancel comes.
                    out.write(SOUND, 0, 100);
                    out.flush();
                    slowStarted.countDown();
                    try {
                        slowRelease.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    out.write(SOUND, 100, SOUND.length - 100);
                } else {
                    out.write(SOUND);
                }
            }
            // Closing the exchange ends the answer on every path, the 404 included.
            exchange.close();
        });
        server.start();
        AudioCacheService.registerCache(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "CANCELLED", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction("com.valvifen.head.sound.AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry that category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so tests compare names like "DOWNLOADED".
                broadcasts.add(intent.getAction().replace("com.valvifen.head.sound.AudioCache.broadcast.", ""));
            }
        }, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // As the audio player does when it binds.
        service.switchCache(CACHE_FILE, false);
        // Drains recorded starts up to the loader start, so later lookups see only starts made by
        // the test.
        startedService(AudioCacheLoader.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The next recorded start of the given service; starts of others are passed over.
     */
    Intent startedService(Class<?> serviceClass) {
        Intent intent;
        do {
            // Returns null once no recorded start is left; starts skipped here are consumed and
            // cannot be found later.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    void command(AudioCacheService target, String action, String extra, String value) {
        // Calls onStartCommand directly with start id 1, then idles the main looper so posted work
        // and local broadcasts, delivered through it, run before the test checks.
        target.onStartCommand(new Intent(action).putExtra(extra, value), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    void startDownload(String url) {
        command(service, AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI, url);
    }

    void download(String url) {
        startDownload(url);
        // A download is the service's request plus running the FileDownloader start it recorded.
        run(FileDownloader.class);
    }

    void run(Class<? extends IntentService> serviceClass) {
        // handleIntent runs onHandleIntent on the test thread; idling afterwards delivers what it
        // broadcast.
        Robolectric.buildIntentService(serviceClass, startedService(serviceClass)).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void downloadCachesTheFileAndSavesTheCache() throws Exception {
        String url = url("/tone.mp3");
        download(url);

        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cache.getState(url));
        assertTrue(service.getItem(url).fileAvailable);
        assertTrue(broadcasts.contains("DOWNLOADED"));

        run(AudioCacheSaver.class);
        assertTrue(broadcasts.contains("SAVED"));
        // Reads the saved file back from disk, so this checks what was written, not the service's
        // memory.
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE)).getItem(url).fileAvailable);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheAndTheNextDownloadStillSaves() {
        String url = url("/tone.mp3");
        download(url);
        run(AudioCacheSaver.class);
        startDownload(url);

        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertNull(startedService(FileDownloader.class));
        // Still one request: the second download never reached the server.
        assertEquals(1, requests.get());
        // The answered request is not counted as a download, so the next one that ends saves the
        // cache and takes the notification down.
        download(url("/other.mp3"));
        assertNotNull(startedService(AudioCacheSaver.class));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerOrMissingFileEndsInError() {
        for (String url : new String[]{url("/page.html"), url("/missing.mp3")}) {
            // Cleared per URL so each case must produce its own ERROR.
            broadcasts.clear();
            download(url);

            assertEquals(CacheItem.CacheState.ERROR, service.cache.getState(url));
            assertTrue(broadcasts.contains("ERROR"));
            assertFalse(new File(service.getItemPath(url)).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelledWithoutFile() throws Exception {
        cancelDuringDownload(true);
    }

    @Test
    public void cancelWithNoExtrasCancelsTheRunningDownload() throws Exception {
        cancelDuringDownload(false);
    }

    void cancelDuringDownload(boolean naming) throws Exception {
        String url = url("/slow.mp3");
        startDownload(url);
        Intent request = startedService(FileDownloader.class);
        // The downloader is built but not handled here, so its onHandleIntent can run on a
        // separate thread.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        // The download runs on a worker, as on the device; the cancel comes in on the main thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the first 100 bytes are out, so the cancel arrives while the body is being
        // read.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        if (naming) {
            // As the audio player's "cancel download" does.
            cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url).putExtra(FileDownloader.EXTRA_TIMESTAMP, System.currentTimeMillis());
        }
        // Start id 2 keeps the cancel apart from the running request's start.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server lets it finish the answer; join then waits up to 5 seconds for the
        // worker to end.
        slowRelease.countDown();
        worker.join(5000);
        // The cancel request queued on the downloader's own worker is handled too.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(getMainLooper()).idle();

        // CANCELLED, no ERROR and no file left behind is the expected end of a cancel.
        assertEquals(CacheItem.CacheState.CANCELLED, service.cache.getState(url));
        assertFalse(broadcasts.contains("ERROR"));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = url("/tone.mp3");
        download(url);
        File file = new File(service.getItemPath(url));
        command(service, AudioCacheService.ACTION_DELETE, AudioCacheService.AUDIOCACHE_EXTRA_FROM_URI, url);
        // DELETED can arrive after the command's idle, so the test polls up to 100 times, 20 ms
        // apart (about 2 seconds), idling the main looper each time.
        for (int i = 0; i < 100 && !broadcasts.contains("DELETED"); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }

        assertTrue(broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).fileAvailable);
    }

    @Test
    public void loadCacheRestoresSavedItemsOrAnswersError() {
        String url = url("/tone.mp3");
        download(url);
        run(AudioCacheSaver.class);
        // A later run of the service, bound to the same file, starts with nothing in memory.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService later = Robolectric.buildService(AudioCacheService.class).create().get();
        // Set directly so the load below is for the service's current file.
        later.currentFile = CACHE_FILE;
        command(later, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, CACHE_FILE);
        run(AudioCacheLoader.class);

        assertTrue(broadcasts.contains("LOADED"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, later.getItem(url).state);
        assertEquals(service.getItemPath(url), later.getItemPath(url));

        command(later, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, "missing.dat");
        // Cleared after the command and before the loader runs, so the list holds only what the
        // loader of the missing file broadcasts: exactly one ERROR.
        broadcasts.clear();
        run(AudioCacheLoader.class);
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void loadOfAFileOtherThanTheCurrentOneCanBeAskedForAgain() {
        download(url("/tone.mp3"));
        run(AudioCacheSaver.class);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        // Two rounds of the same request, each of which must record a new loader start, so a
        // second load of a file that is not current is not held back.
        for (int i = 0; i < 2; i++) {
            command(other, AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.AUDIOCACHE_EXTRA_FILENAME, CACHE_FILE);
            Intent load = startedService(AudioCacheLoader.class);
            assertNotNull(load);
            Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void downloadEndingAfterTheCacheChangedIsRecordedInItsOwnFile() throws Exception {
        String url = url("/tone.mp3");
        startDownload(url);
        Intent request = startedService(FileDownloader.class);
        // Switched after the download was requested but before it runs.
        service.switchCache("other_cache.dat", false);
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        shadowOf(getMainLooper()).idle();
        // The assertions below show the result lands in CACHE_FILE, where the download began, and
        // not in the now current cache.
        run(AudioCacheUpdater.class);

        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertFalse(service.cache.contains(url));
        assertTrue(AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE)).getItem(url).fileAvailable);
    }

    @Test
    public void boundPlayerMarksCachedTrackWithRemovedFileUnavailable() throws Exception {
        // External storage is reported as mounted for the activity and service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline, the player builds its list of bundled tracks itself.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Two tracks cached before; the file of the second has been removed since.
        new File(service.getCacheDirectory()).mkdirs();
        // Only low_tone.wav gets a file; middle_tone.wav is recorded as downloaded with none.
        assertTrue(new File(service.getCacheDirectory(), "low_tone.wav").createNewFile());
        for (String track : new String[]{"low_tone.wav", "middle_tone.wav"}) {
            service.cache.setFileName(track, track);
            service.setItemDownloaded(track, true);
            service.setItemState(track, CacheItem.CacheState.DOWNLOADED);
        }
        // Binding to AudioCacheService returns this service's own binder, so the player works with
        // the same instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        // Binding with the player's START action fails, so the activity runs without that service.
        shadowOf(app).declareActionUnbindable("com.valvifen.head.sound.audio.action.START");
        // setup takes the activity through create, start, resume and visible.
        Robolectric.buildActivity(Audioplayer_1592709002_1ab01d5281.class).setup();
        // Polls up to 100 times, 20 ms apart, until the player's check marks middle_tone.wav
        // unavailable.
        for (int i = 0; i < 100 && service.getItem("middle_tone.wav").fileAvailable; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }

        assertFalse(service.getItem("middle_tone.wav").fileAvailable);
        assertTrue(service.getItem("low_tone.wav").fileAvailable);
    }
}
