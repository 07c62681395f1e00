/*
 * Runs the Radio34387 screen against a real AudioService and AudioCacheService, with a local HTTP
 * server that serves the station list's .m3u file and a stream stats page. setUp starts the
 * server, binds both services and starts the screen. run() then replays the service intents the
 * screen queued: playlist manager intents go to a Manager subclass, and player intents go to the
 * shared AudioService. The tests drive the menu, the indicators, a relaunch and the track info
 * dialog. They check the shared Playlist, the saved preferences, the playback state and the dialog
 * text, and they count how many requests reach the stats page.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Radio34387 as the app runs it: its playlist manager and the audio service get the intents the
 * screen sends; the station list's .m3u entry and the streams' 7.html come from a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Radio34387Test {
    /**
     * Static because Robolectric creates Manager itself, so the nested class can only reach the
     * server's address through a static field; each setUp assigns it again.
     */
    private static String base;
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread may replace it
     * before a request.
     */
    private volatile String page7;
    /**
     * Counts stats page requests from the handler thread; the last test uses it to prove a second
     * info request is answered without a fetch.
     */
    private final AtomicInteger hits7 = new AtomicInteger();
    private Application app;
    private AudioService service;
    private ActivityController<Radio34387> controller;

    /** Radio34387's manager with the screen's station files pointing at the test server. */
    public static class Manager extends Radio34387_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // The wrapper shares the real assets and configuration, so every other resource lookup
            // still resolves normally.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Replaces only the station file array: one direct stream and the .m3u entry,
                    // which the manager expands into its single Jazz line, giving the two-entry
                    // list the tests count.
                    return id == R.array.Radio34387_track_files
                            ? new String[]{base + "/live", base + "/stations.m3u"}
                            : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, so base can only be built after create() has
        // bound it; it must exist before the handlers that embed it are registered.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The .m3u body holds an absolute URL built from base, so this has to follow the base
        // assignment.
        serve("/stations.m3u", "#EXTM3U\n#EXTINF:-1,Jazz\n" + base + "/jazz\n");
        // Holds the numbers the info test expects: 12 and 7 for current listeners, 30 peak, 100
        // maximum and 128 bitrate, with the song title last.
        page7 = "<html><body>12,1,30,100,7,128,Song, live</body></html>";
        // Reads page7 on each request rather than capturing it, so a test can change the page
        // before the screen asks for it.
        server.createContext("/7.html", exchange -> {
            hits7.incrementAndGet();
            byte[] body = page7.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every data source gets a 10000 ms duration and no preparation delay, so a track prepares
        // at once and finishes after 10 simulated seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        app = RuntimeEnvironment.getApplication();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
        // Routes the screen's bindService for the cache service to the binder of this one
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen binds with intents carrying these actions; registering a binder for each one
        // makes every bind reach the same service object.
        for (String action : new String[]{"com.selbedex.audio.action.START", service.getPlayAction()}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        // setup() runs create, start and resume; run() then feeds the initial LOAD and play
        // intents so every test starts with a loaded list.
        controller = Robolectric.buildActivity(Radio34387.class).setup();
        run();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: the screen must drop its receivers
        controller.pause().stop().destroy();
        server.stop(0);
    }

    private void serve(String path, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Hands the started intents to the manager and the player until the screen is idle. */
    private void run() {
        // At most 20 rounds of 100 ms each; this stops a screen that keeps queuing intents from
        // looping forever.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Returns when the queue is empty after an idle, so posted work that starts no service
            // ends the loop.
            Intent intent = shadowOf(app).getNextStartedService();
            if (null == intent) {
                return;
            }
            String target = intent.getComponent().getClassName();
            if (target.equals(Radio34387_PlaylistManager.class.getName())) {
                // A new Manager per intent, called on the test thread, so the manager's work
                // finishes before the next idle delivers its broadcasts.
                Robolectric.buildService(Manager.class, intent).create().get().onHandleIntent(intent);
            } else if (target.equals(AudioService.class.getName())) {
                // Intents for other components are taken from the queue and dropped.
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private SharedPreferences prefs() {
        // The same preferences file the screen writes its shuffle and repeat modes to.
        return app.getSharedPreferences("com.selbedex.AudioActivity", 0);
    }

    @Test
    public void shuffleAndRepeatFromTheMenu() {
        Playlist list = service.getPlaylist();
        // the screen's list, the manager's and the service's are one object
        assertSame(Radio34387_PlaylistManager.getPlaylist(), list);
        // Two entries: the direct stream plus the one .m3u line.
        assertEquals(2, list.size());

        shadowOf(controller.get()).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, list.playOrder);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        // the indicator turns it off again
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, list.playOrder);

        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, list.repeatMode);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        // the service repeats the finished track instead of going on to the next one
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Advances past the 10 s media duration so the track completes; with ONE_TRACK the index
        // stays at 0 and playback carries on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        run();
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void aNewLaunchLeavesThePlayingStationAlone() {
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
        run();
        controller.pause().stop().destroy();
        run();
        // launched again while the station plays; its saved list arrives before the service
        // connects: the LOAD runs ahead of the connection that start() posts, and a synchronous
        // broadcast hands on the manager's pending one at once
        controller = Robolectric.buildActivity(Radio34387.class).create();
        // create() without start() leaves the LOAD queued while the service connection is still
        // unposted.
        Intent load = shadowOf(app).getNextStartedService();
        Radio34387_PlaylistManager manager = Robolectric.buildService(Manager.class, load).create().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // A receiver with no effect: sendBroadcastSync only runs the pending broadcasts when some
        // receiver matches, so without it the manager's broadcast would stay queued.
        BroadcastReceiver none = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };
        broadcasts.registerReceiver(none, new IntentFilter("deliver"));
        // Posted before start() posts the connection, so when the looper runs, the LOAD and its
        // broadcast arrive first.
        new Handler(Looper.getMainLooper()).post(() -> {
            manager.onHandleIntent(load);
            broadcasts.sendBroadcastSync(new Intent("deliver"));
        });
        controller.start().resume().visible();
        run();
        // Removed here because the local broadcast manager outlives the test.
        broadcasts.unregisterReceiver(none);
        // Index 1 and Playing show that the new screen's saved list did not restart or move the
        // station it joined.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private void trackInfoOfRow(int row) {
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The long press opens a framework AlertDialog listing the row's context actions.
        assertTrue(rows.getChildAt(row).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String label = app.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by the localized label rather than by position, so the item order can
            // change.
            if (label.equals(items.getItemAtPosition(i).toString())) {
                // A null view is accepted here; idle runs the work the click posts.
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the menu offers no track info action.
        throw new AssertionError("no Track info item");
    }

    /** Waits for the loader's thread and the posted dialog work. */
    private Dialog awaitInfoDialog() throws InterruptedException {
        // Up to 200 rounds of 50 ms, about 10 s; the info loads on another thread and posts back,
        // so the main looper is idled on each round.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // Only the support AlertDialog counts; the context menu and the wait ProgressDialog
            // are other Dialog types.
            if (d instanceof AlertDialog && d.isShowing()) {
                return d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info dialog");
    }

    private String text(Dialog d, int id) {
        View v = d.findViewById(id);
        // Returns null for a hidden view, so the tests can tell a section that was left out from
        // one that is empty.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheListenerStats() throws Exception {
        trackInfoOfRow(0);
        // the wait dialog comes first (Robolectric's removeDialog forgets it without dismissing)
        Dialog wait = ShadowDialog.getShownDialogs().get(1);
        assertEquals(app.getString(R.string.getting_track_info),
                shadowOf((ProgressDialog) wait).getMessage().toString());
        Dialog info = awaitInfoDialog();
        // The dialog joins its lines with the platform separator, so the expected text is built
        // the same way.
        String nl = System.getProperty("line.separator");
        assertEquals("Station Two" + nl + nl + "Song, live", text(info, R.id.title_text));
        // Each value comes from the stats page, in the order the dialog prints them.
        assertEquals(app.getString(R.string.metadata_status_online) + nl
                + app.getString(R.string.metadata_current_listeners, 12, 7) + nl
                + app.getString(R.string.metadata_peak_listeners, 30) + nl
                + app.getString(R.string.metadata_max_listeners, 100) + nl
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals("Live stream", text(info, R.id.description_text));
        // Hidden for a live stream, so text() gives null.
        assertEquals(null, text(info, R.id.artist_text));
    }

    @Test
    public void aStreamWithoutStatsIsNotAskedAgain() throws Exception {
        // A page with no comma-separated numbers in it, set before the first request.
        page7 = "<html><body>no stats here</body></html>";
        trackInfoOfRow(1);
        Dialog info = awaitInfoDialog();
        assertEquals("Jazz", text(info, R.id.title_text));
        // With no stats parsed, the stats section is hidden.
        assertEquals(null, text(info, R.id.shoutcast_text));
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(info.isShowing());

        trackInfoOfRow(1);
        assertTrue(awaitInfoDialog().isShowing());
        // Two info requests but one fetch: the stream that had no stats is not asked again.
        assertEquals(1, hits7.get());
    }
}
