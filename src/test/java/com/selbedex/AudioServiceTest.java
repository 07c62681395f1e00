/*
 * Exercises AudioService under Robolectric by binding it the way the screens do and driving it
 * with play, pause, next, previous and stop requests passed straight to onStartCommand. setUp
 * turns every local state, text, position and error broadcast into a short string in events. It
 * also keeps the shadow of the newest MediaPlayer in lastPlayer and gives three local URLs fake
 * 10-second media. Tests advance the main looper explicitly with idle and idleFor, so preparation,
 * end-of-track and error callbacks are reached at chosen points. The last test plays a track from
 * a list the service does not hold; the service gets that list by sending a load request to the
 * list's manager.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Used both as the playlist id and as the class the notification's content intent must open,
     * so both are checked against one value.
     */
    private static final String SCREEN = "com.selbedex.Radio87142";
    private Application app;
    private AudioService service;
    private Playlist playlist;
    /**
     * Filled by the receiver from setUp, one string per broadcast in arrival order:
     * "State/playerType", "text:...", "position:n" or "error:message"; tests clear it before each
     * phase whose sequence they compare.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Updated by the create listener, so it holds the shadow of the player made most recently; the
     * failure test fires error callbacks on it.
     */
    private ShadowMediaPlayer lastPlayer;
    /**
     * The cache service instance bound into the service under test, so a test can map a URL to a
     * local file and mark it cached.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.selbedex.broadcast.STATE_CHANGED");
        filter.addAction("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.selbedex.broadcast.POSITION_CHANGED");
        filter.addAction("com.selbedex.broadcast.ERROR");
        // Every category on an intent must appear in the filter, so without DEFAULT the filter
        // would reject broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions are told apart by suffix; NOW_PLAYING_TEXT_CHANGED and POSITION_CHANGED
                // do not end in STATE_CHANGED, and the filter lets only ERROR reach the last
                // branch. A missing player type reads as 0 and a missing seek position as -1.
                if (action.endsWith("STATE_CHANGED")) {
                    events.add(intent.getStringExtra("com.selbedex.extra.STATE") + "/"
                            + intent.getIntExtra("com.selbedex.extra.PLAYER_TYPE", 0));
                } else if (action.endsWith("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text:" + intent.getStringExtra("com.selbedex.extra.NOW_PLAYING_TEXT"));
                } else if (action.endsWith("POSITION_CHANGED")) {
                    events.add("position:" + intent.getIntExtra("com.selbedex.extra.SEEK_POSITION", -1));
                } else {
                    events.add("error:" + intent.getStringExtra("com.selbedex.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        for (String name : new String[]{"a", "b", "c"}) {
            // Each URL plays for 10000 ms after a 100 ms preparation delay, so a 200 ms idle after
            // a play request covers preparation plus a little playback, and 10500 ms crosses the
            // end of a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/" + name),
                    new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        playlist = list("a", "b", "c");

        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Registering the cache binder lets the service's own bind to AudioCacheService succeed
        // and receive this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        // bound the way the screens bind: START intent, LocalBinder.serviceRef
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        Intent start = new Intent("com.selbedex.audio.action.START", null, app, AudioService.class);
        // onBind is called directly with the START intent, and the binder it returns is what the
        // shadow hands back when the test binds below.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), created.onBind(start));
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((LocalBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so service stays null until this
        // idle runs it.
        idle();
        // Forgets services started during binding, so the next started service a test reads is one
        // that test caused.
        shadowOf(app).clearStartedServices();
        service.setPlaylist(playlist);
        // Every state event therefore ends in "/3".
        service.playerType = 3;
        service.setAutoPlay(false);
    }

    /**
     * Builds a playlist with id SCREEN whose entries are the URLs given fake media in setUp,
     * titled "Title " plus the name; list("a", "b") gives "Title a" and "Title b".
     */
    private Playlist list(String... names) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = SCREEN;
        String[] files = new String[names.length];
        String[] titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = "http://127.0.0.1/" + names[i];
            titles[i] = "Title " + names[i];
        }
        builder.addEntries(files, titles, new String[0], new String[]{"LIVE", "LIVE", "LIVE"});
        return builder.build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Calls onStartCommand directly instead of starting the service; an index of -1 leaves
     * TRACK_INDEX out. The 200 ms idle lets the 100 ms preparation finish and delivers the
     * broadcasts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra("com.selbedex.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        idleFor(200);
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 1);
        // Playing track 1 announces its title before preparing and reaches Playing once the
        // prepared callback runs.
        assertEquals(List.of("text:Title b", "Preparing/3", "Playing/3"), events);
        assertEquals("Title b", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        // the notification reopens the playlist's screen, telling it where it comes from
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        events.clear();
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        // Positive because the 200 ms idle after the play request let some playback run before the
        // pause.
        assertTrue(position > 0);
        // reset rewinds the paused track to 0, which shows up below as the position:0 event
        // between Paused and Playing.
        service.reset();
        idle();
        assertEquals(0, service.getCurrentPosition());
        // the play button sends the current index: the paused track resumes, it is not prepared again
        send(service.getPlayAction(), 1);
        // No text or Preparing event appears: playback resumes on the existing player.
        assertEquals(List.of("Paused/3", "position:0", "Playing/3"), events);

        events.clear();
        send(service.getStopAction(), -1);
        // Stop clears the now-playing text, hence the empty text event, and drops the track
        // (position -1) and the foreground notification, while the current item stays put.
        assertEquals(List.of("Stopped/3", "text:"), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }

    @Test
    public void cachedFilePlaysFromTheCache() throws Exception {
        File file = new File(app.getCacheDir(), "b.mp3");
        assertTrue(file.createNewFile());
        // The local file gets its own fake media with no preparation delay; the cache map points
        // the remote URL at it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        cache.cacheMap.setFilePath("http://127.0.0.1/b", file.getPath());
        cache.setCached("http://127.0.0.1/b", true);
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Not streaming shows the service played the cached file path rather than the remote URL.
        assertFalse(service.isStreaming());
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send(service.getPrevAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void endOfTrackAdvancesByTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // 10000 ms of playback plus the 100 ms preparation ends track b within 10500 ms, and
        // playback moves on to c.
        idleFor(10500);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        idleFor(10500);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        // With ONE_TRACK the ended track c is prepared again, announcing its title once more.
        assertEquals(List.of("text:Title c", "Preparing/3", "Playing/3"), events);

        // at the end of the list without repeat, playback stops
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idleFor(10500);
        assertTrue(service.isStopped());
        // Stopping after the last track leaves the index on that track instead of wrapping to 0.
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void failuresEndInStoppedThenError() {
        service.setPlaylist(null);
        send(service.getPlayAction(), 0);
        // With no playlist only an error is broadcast, with no state change before it.
        assertEquals(List.of("error:No track to play"), events);

        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        events.clear();
        // lastPlayer belongs to track a; a server-died error makes the service stop and then name
        // the failed track.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        idle();
        assertEquals(List.of("Stopped/3", "error:Cannot play Title a"), events);
        assertTrue(service.isStopped());

        // a stream that cannot be opened
        playlist.getItem(2).uri = "http://127.0.0.1/unknown";
        // setDataSource on this URI throws IOException, so preparation never starts; the title is
        // announced first, then the stop and the error.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1/unknown"), new java.io.IOException());
        events.clear();
        send(service.getPlayAction(), 2);
        assertEquals(List.of("text:Title c", "Stopped/3", "error:Cannot play Title c"), events);
    }

    /** Autoplay after a download with the screen gone: the manager reloads the saved list. */
    @Test
    public void playForAnotherListWaitsForItsManager() throws Exception {
        service.setPlaylist(null);
        Playlist saved = list("a", "b");
        // Saved under the file name that the load intent below names.
        new Playlist.PlaylistIo(saved).save(app, "Radio87142_playlist.json");
        Intent play = new Intent("com.selbedex.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.selbedex.extra.TRACK_INDEX", 1);
        play.putExtra("com.selbedex.extra.PLAYLIST_ID", SCREEN);
        play.putExtra("com.selbedex.extra.PLAYLIST_MANAGER_PREFIX", Radio87142_PlaylistManager.getActionPrefix());
        play.putExtra("com.selbedex.extra.TITLE", "Title b");
        play.putExtra("com.selbedex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(),
                Radio87142_PlaylistManager.createLoadIntent(app, "Radio87142_playlist.json"), 0));
        service.onStartCommand(play, 0, 2);
        // The TITLE extra sets the now-playing text at once, before the service holds any
        // playlist.
        assertEquals("Title b", service.getNowPlayingText());
        // The service sends the load PendingIntent, which the shadow records as a started service;
        // runManager then handles it on this thread.
        runManager(shadowOf(app).getNextStartedService());
        idleFor(200);
        assertTrue(service.isPlaying());
        assertEquals(SCREEN, service.getPlaylist().id);
        // The list the manager reloaded keeps the requested index 1.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Title b", service.getNowPlayingText());

        // the saved list is gone: the wait ends in an error naming the track
        assertTrue(app.getFileStreamPath("Radio87142_playlist.json").delete());
        service.setPlaylist(null);
        events.clear();
        // Same PLAY intent with a new start id; the load now finds no saved file.
        service.onStartCommand(play, 0, 3);
        runManager(shadowOf(app).getNextStartedService());
        idle();
        // The title from the intent is announced, then the wait ends in Stopped and an error
        // naming it, and no playlist is set.
        assertEquals(List.of("text:Title b", "Stopped/3", "error:Cannot play Title b"), events);
        assertNull(service.getPlaylist());
    }

    /**
     * Checks that the recorded intent is the manager's LOAD action, then calls onHandleIntent on a
     * freshly created manager directly on this thread.
     */
    private static void runManager(Intent load) {
        assertEquals("com.selbedex.Radio87142.PlaylistManager.action.LOAD", load.getAction());
        Radio87142_PlaylistManager manager = Robolectric.buildService(Radio87142_PlaylistManager.class).create().get();
        manager.onHandleIntent(load);
    }
}
