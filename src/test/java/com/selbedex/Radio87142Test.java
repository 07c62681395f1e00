/*
 * Runs the Radio87142 screen against a real AudioService and AudioCacheService, with a local
 * server serving a .pls station file. setUp binds both services, starts the screen and then calls
 * run(), which feeds queued service intents either to a Manager subclass that points the station
 * list at the server or to the shared AudioService. The tests tap rows and the transport buttons,
 * toggle the shuffle and repeat indicators and recreate the screen. They check the player state,
 * the title and the row titles.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Radio87142 as the app runs it: its playlist manager and the audio service get the intents the
 * screen sends, the station list's playlist entry is served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Radio87142Test {
    /**
     * Static so that Manager, which Robolectric instantiates, can read the server address that
     * setUp sets.
     */
    private static String base;
    private HttpServer server;
    private Application app;
    private AudioService service;
    private ActivityController<Radio87142> controller;

    /** Radio87142's manager with the screen's station files pointing at the test server. */
    public static class Manager extends Radio87142_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Three station files: a direct stream, the .pls file and a second direct
                    // stream; the .pls expands to two entries, so the list shows four rows.
                    return id == R.array.Radio87142_track_files
                            ? new String[]{base + "/live", base + "/stations.pls", base + "/news"}
                            : super.getStringArray(id);
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // A two-entry .pls body whose absolute URLs need base to have been built first.
        byte[] pls = ("[playlist]\nFile1=" + base + "/jazz\nTitle1=Jazz\nFile2=" + base + "/rock\nTitle2=Rock\n"
                + "NumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/stations.pls", exchange -> {
            exchange.sendResponseHeaders(200, pls.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pls);
            }
        });
        server.start();
        // A 600000 ms duration (10 minutes) keeps tracks from finishing during run(), which idles
        // for at most 2 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        app = RuntimeEnvironment.getApplication();
        // each bind intent the screen and the player use reaches its service's binder
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                cacheIntent.getComponent(), cache.onBind(cacheIntent));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The screen and the player bind with these two actions; both are routed to the one
        // service instance.
        for (String action : new String[]{"com.selbedex.audio.action.START", service.getPlayAction()}) {
            Intent bind = new Intent(action, null, app, AudioService.class);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        controller = Robolectric.buildActivity(Radio87142.class).setup();
        run();
    }

    @After
    public void tearDown() {
        // the screen's receivers stay in the process-wide LocalBroadcastManager until it is destroyed
        controller.pause().stop().destroy();
        server.stop(0);
    }

    /** Hands the started intents to the manager and the player until the screen is idle. */
    private void run() {
        // At most 20 rounds of 100 ms, ending as soon as the started-service queue is empty after
        // an idle.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(app).getNextStartedService();
            if (null == intent) {
                return;
            }
            String target = intent.getComponent().getClassName();
            if (target.equals(Radio87142_PlaylistManager.class.getName())) {
                // A new Manager for each intent, run on the test thread before the next idle.
                Robolectric.buildService(Manager.class, intent).create().get().onHandleIntent(intent);
            } else if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String title() {
        return ((TextView) view(R.id.track_title)).getText().toString();
    }

    /**
     * Playing means the pause button is shown and the play button hidden.
     */
    private void assertPlaying(String track) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(track, title());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    private List<String> rows() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Reads only the rows laid out as children; the tall screen qualifier makes room for all
        // four.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void listShowsTheStations() {
        // the playlist entry is expanded into its streams; the first station starts on launch
        assertEquals(List.of("Station One", "Jazz", "Rock", "News"), rows());
        assertPlaying("Station One");
    }

    @Test
    public void tapPlaysTheRow() {
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Child 2 is the second .pls entry.
        list.getChildAt(2).performClick();
        run();
        assertPlaying("Rock");
        assertEquals(base + "/rock", service.getCurrentItem().uri);
    }

    @Test
    public void pauseNextAndStop() {
        view(R.id.pause).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        // Next moves from index 0 to 1 and resumes playback from the paused state.
        view(R.id.next).performClick();
        run();
        assertPlaying("Jazz");

        view(R.id.stop).performClick();
        run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(app.getString(R.string.no_track), title());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void indicatorsSwitchShuffleAndCycleRepeat() {
        Playlist list = service.getPlaylist();
        view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SHUFFLE, list.playOrder);
        view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlayOrder.SEQUENTIAL, list.playOrder);
        List<Playlist.RepeatMode> modes = new ArrayList<>();
        // Three taps bring the repeat mode back to where it started: ONE_TRACK, ALL_TRACKS, then
        // OFF.
        for (int i = 0; i < 3; i++) {
            view(R.id.indicator_repeat).performClick();
            modes.add(list.repeatMode);
        }
        assertEquals(List.of(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF), modes);
    }

    @Test
    public void playbackSurvivesRotation() {
        ((RecyclerView) view(R.id.recycler)).getChildAt(3).performClick();
        run();
        // The new activity instance rebinds to the same service, which is still playing.
        controller.recreate();
        run();
        assertPlaying("News");
        assertEquals(List.of("Station One", "Jazz", "Rock", "News"), rows());
    }
}
