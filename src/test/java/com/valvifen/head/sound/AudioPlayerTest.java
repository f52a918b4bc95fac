/*
 * Drives the audio player screen and a real AudioService under Robolectric, checking playback
 * state, the on-screen controls, the notification text, the repeat and shuffle modes, sharing, the
 * soundboard service and error reporting. setUp makes every media source a 3000 ms clip, removes
 * the network and makes the cache service unbindable, then open binds a freshly created service
 * and builds the activity. Robolectric only records the services the screen starts, so run passes
 * each recorded AudioService intent to onStartCommand before advancing the main looper. For that
 * reason a click usually has to be followed by run before the service reacts. The tests then read
 * the result both from the service and from the views.
 */
package com.valvifen.head.sound;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player screen and its AudioService, started for real. The host's MediaPlayer takes
 * every source as a 3 second sound; the service gets the screen's started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open: each test starts with the instance created in setUp, and
     * modesSurviveLeavingAndReopening swaps in a second one.
     */
    AudioService service;
    /**
     * Kept so a test can take the screen through pause, stop and destroy.
     */
    ActivityController<Audioplayer_1592709002_1ab01d5281> controller;
    Audioplayer_1592709002_1ab01d5281 activity;

    @Before
    public void setUp() {
        // MediaInfo(duration, preparationDelay): each clip lasts 3000 ms and prepares at once,
        // which is why the repeat and shuffle tests wait 3100 ms to pass the end of one track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // No network, so the screen builds its list from the bundled tracks.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The cache service is not bound, so these tests play the bundled tracks from the assets.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        // The service is created before the activity so that open can register its binder before
        // the screen binds.
        open(Robolectric.buildService(AudioService.class).create().get());
    }

    private void open(AudioService audioService) {
        service = audioService;
        // Registers this service's binder for bindService, so the screen's binding reaches the
        // same instance the assertions query.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Audioplayer_1592709002_1ab01d5281.class).setup();
        activity = controller.get();
        // run(0) delivers the intents the activity started during setup and drains the looper, but
        // moves the clock not at all.
        run(0);
    }

    /** Hands the screen's service intents to the service and lets the given time pass. */
    private void run(long millis) {
        // Time moves in 100 ms steps and rounds up. For run(250), left goes 250, 150, 50, -50,
        // which is three steps (300 ms) before the return. run(1000) takes exactly ten steps.
        for (long left = millis; ; left -= 100) {
            // Drains every recorded start on each pass, because intents started while the looper
            // idles only reach the service on the next pass.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Intents for any other service, such as the cache service, are dropped.
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    // Flags are 0 and the startId is always 1.
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // Idling before the time check lets run(0) still execute the work that onStartCommand
            // posted.
            shadowOf(getMainLooper()).idle();
            if (left <= 0) {
                return;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private TextView row(int position) {
        RecyclerView recycler = (RecyclerView) view(R.id.recycler);
        // findViewByPosition gives a view only for a row the layout manager has laid out, and the
        // cast assumes each row is a TextView.
        return (TextView) recycler.getLayoutManager().findViewByPosition(position);
    }

    private void tap(int position) {
        row(position).performClick();
        // run is needed so the intent started by the click reaches the service.
        run(0);
    }

    private String title() {
        return ((TextView) view(R.id.track_title)).getText().toString();
    }

    @Test
    public void listsTheBundledTracks() {
        // With the network off the list holds exactly the three bundled tracks, in this order.
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low tone", row(0).getText().toString());
        assertEquals("Middle tone", row(1).getText().toString());
        assertEquals("High tone", row(2).getText().toString());
    }

    @Test
    public void aTapPlaysThatTrack() {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Middle tone", title());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The playing row is bold and the other rows keep the default face.
        assertEquals(Typeface.DEFAULT_BOLD, row(1).getTypeface());
        assertEquals(Typeface.DEFAULT, row(0).getTypeface());
        // The foreground notification combines the track title with the playback state.
        assertEquals("Middle tone (Playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void theStopButtonStops() {
        tap(1);
        view(R.id.stop).performClick();
        // The stop click only takes effect once run delivers its intent.
        run(0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseKeepsThePositionAndTheTimeBlinks() {
        tap(0);
        // run(1000) advances exactly 1000 ms. The 900 floor leaves room for the time the player
        // takes to start.
        run(1000);
        view(R.id.pause).performClick();
        run(0);
        int position = service.getPosition();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(position >= 900);
        // While paused, the current-time view is hidden after 500 ms and shown again after another
        // 500 ms, so it blinks with a one-second period.
        run(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        run(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // The position does not move during the paused second.
        assertEquals(position, service.getPosition());
        view(R.id.play).performClick();
        run(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Play resumes there (the host's UI work may move its clock a few ms meanwhile).
        assertTrue(service.getPosition() >= position && service.getPosition() < position + 100);
    }

    @Test
    public void nextAndPreviousMoveTheCurrentTrack() {
        tap(0);
        // Next from track 0 makes index 1 current and sets its title.
        view(R.id.next).performClick();
        run(0);
        assertEquals("Middle tone", service.getTrackTitle());
        assertEquals(1, service.getCurrentPlaylist().getCurrentIndex());
        view(R.id.prev).performClick();
        run(0);
        // Previous updates the title view and keeps playing rather than pausing.
        assertEquals("Low tone", title());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void repeatOneReplaysAndRepeatOffStopsAfterTheLast() {
        // The first repeat click, made before any track plays, selects repeat-one.
        view(R.id.indicator_repeat).performClick();
        tap(2);
        run(3100);
        // After 3100 ms the 3000 ms track has ended and restarted, so the same title is still
        // playing.
        assertEquals("High tone", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Two more clicks reach OFF, so the mode cycle takes three clicks. getRepeatMode is
        // checked with no run in between, so a repeat click reaches the service without a started
        // intent.
        view(R.id.indicator_repeat).performClick();
        view(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        // High tone is the last of the three tracks, so with repeat off its end stops playback.
        run(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void shuffleFromATapPlaysEveryTrackOnce() {
        // Turning shuffle on builds shuffleOrder before any tap, so the test can read it directly.
        view(R.id.indicator_shuffle).performClick();
        // The track last in the shuffled order, tapped, begins the order.
        int tapped = service.getCurrentPlaylist().shuffleOrder.get(2);
        tap(tapped);
        List<Integer> heard = new ArrayList<>();
        // Samples the current index once per 3100 ms track, at most four times, and stops early
        // once playback stops. Three tracks followed by a stop means three entries.
        for (int i = 0; i < 4 && !service.isStopped(); i++) {
            heard.add(service.getCurrentPlaylist().getCurrentIndex());
            run(3100);
        }
        assertEquals(tapped, (int) heard.get(0));
        // Sorting and comparing to 0, 1, 2 proves that each track was heard once, with none
        // skipped or repeated.
        assertEquals(List.of(0, 1, 2), heard.stream().sorted().toList());
        assertTrue(service.isStopped());
    }

    @Test
    public void modesSurviveLeavingAndReopening() {
        view(R.id.indicator_shuffle).performClick();
        view(R.id.indicator_repeat).performClick();
        // Destroys the screen and then opens a new service as well. The modes read after the tap
        // must therefore come from something that outlives both instances.
        controller.pause().stop().destroy();
        open(Robolectric.buildService(AudioService.class).create().get());
        tap(0);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareOffersListeningToTheTitle() {
        tap(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share menu item starts a send intent directly, with no chooser checked here.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to High tone", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aSoundboardPlayPlaysItsSoundAndASecondRestartsIt() {
        // The soundboard service is driven by calling onStartCommand directly, with startIds 1 to
        // 4. run is used here only to move the clock.
        SoundboardService soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        // The URL action gives the sound's content URI, and each later PLAY plays it.
        soundboard.onStartCommand(new Intent("com.valvifen.head.sound.soundboard.action.URL",
                Uri.parse("content://com.valvifen.head.sound.assets/bell.wav")), 0, 1);
        Intent play = new Intent("com.valvifen.head.sound.soundboard.action.PLAY");
        soundboard.onStartCommand(play, 0, 2);
        run(1000);
        assertTrue(soundboard.isPlaying());
        assertTrue(soundboard.getPosition() >= 900);
        // It plays with audio focus, and gives it back when stopped.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // The focus request object it exposes is the very one the shadow audio manager last saw
        // requested.
        assertEquals(soundboard.getFocusRequest(), audio.getLastAudioFocusRequest().audioFocusRequest);
        // A second PLAY while the sound is playing rewinds it to 0 and keeps it playing.
        soundboard.onStartCommand(play, 0, 3);
        run(0);
        assertEquals(0, soundboard.getPosition());
        assertTrue(soundboard.isPlaying());
        soundboard.onStartCommand(new Intent("com.valvifen.head.sound.soundboard.action.STOP"), 0, 4);
        // STOP abandons the same request object at once, with no run needed.
        assertEquals(soundboard.getFocusRequest(), audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void aMissingFileEndsInAnErrorShownOnScreen() {
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.valvifen.head.sound.broadcast.ERROR");
        // The receiver must match broadcasts whatever categories they carry; adding the default
        // category lets it also match broadcasts sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only within the process, where the service sends its
        // error.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.valvifen.head.sound.extra.ERROR_MESSAGE"));
            }
        }, filter);
        // Edited before the tap. This only works because getItem returns the item object the
        // service's playlist holds.
        service.getCurrentPlaylist().getItem(1).uri = "missing.wav";
        tap(1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Exactly one error broadcast is sent for the failed open.
        assertEquals(1, errors.size());
        // The error message takes the place of the track title on screen.
        assertEquals("Unable to open file missing.wav", title());
    }
}
