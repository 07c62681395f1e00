/*
 * Runs the Radio65618 screen against real AudioService and AudioCacheService instances, using a
 * station list that setUp saves to disk beforehand. A local HTTP server serves one recorded show
 * as audio. setUp binds both services, starts the screen, and hands the queued playlist manager
 * intent to a fresh manager so the saved list loads. The tests open a row's context menu through a
 * proxy ContextMenu and pick items by group id, then check share intents. They also run a download
 * through FileDownloader, check the cached bytes, and replay the autoplay intent it sends.
 */
package com.selbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio65618 as the app starts it: bound to AudioService and AudioCacheService, its saved station
 * list loaded by its playlist manager, the stations served by a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65618Test {
    /**
     * Arbitrary bytes; the download test compares the cached file against them byte for byte.
     */
    private static final byte[] AUDIO = "ID3 recorded show bytes".getBytes();

    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cacheService;
    private ServiceController<AudioService> audioController;
    private ActivityController<Radio65618> controller;
    private Radio65618 activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs every AsyncTask inline on the calling thread, so its result is ready when the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/show.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            // Closing the exchange ends the response, because the body stream is never closed
            // here.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // The station list as saved by an earlier run, its entries on the test's server.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The key and id the screen looks for; builder.build() is saved under the file name the
        // manager reads.
        builder.key = "Radio65618/radio_playlist_246576_67301_65618";
        builder.id = Radio65618.class.getName();
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // The four arrays line up by index: entry 0 is a LIVE stream and entry 1 a REMOTE file on
        // this server.
        builder.addEntries(new String[]{base + "/live", base + "/show.mp3"},
                new String[]{"Station Three", "Recorded show"}, new String[]{"Live stream", "Audio file"},
                new String[]{"LIVE", "REMOTE"});
        new Playlist.PlaylistIo(builder.build()).save(app, "Radio65618_playlist.json");

        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cacheService = cacheController.get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bindCache, bindCache.getComponent(), cacheService.onBind(bindCache));
        audioController = Robolectric.buildService(AudioService.class).create();
        // Binding by component name hands the same AudioService binder to every bind intent for
        // that class.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioController.get().onBind(new Intent()));

        controller = Robolectric.buildActivity(Radio65618.class).setup();
        activity = controller.get();
        // Lets the screen's posted start-up work queue its intents before they are read.
        idle();
        // Running the LOAD on the test thread loads the saved list; the idle that follows delivers
        // its result to the screen and the player.
        Intent load = nextStarted(Radio65618_PlaylistManager.class);
        Robolectric.buildService(Radio65618_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test: the screen and services drop their receivers.
        controller.pause().stop().destroy();
        audioController.destroy();
        cacheController.destroy();
        idle();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Consumes the queue: intents for other services before the match are discarded, and an
        // empty queue fails the test.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service.getSimpleName());
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A Robolectric activity gets no real layout pass, so measuring 480x800 and laying out
        // makes the recycler bind its view holders; otherwise the lookup would find none.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position);
    }

    /** The row's long-press menu as the framework asks the row for it. */
    private MenuItem rowMenuItem(int position, int group) {
        // RoboMenu collects the items that the row adds.
        final RoboMenu items = new RoboMenu(activity);
        // Methods declared by Menu are forwarded to RoboMenu; every other call returns the proxy,
        // which keeps ContextMenu's chained setters working.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == Menu.class ? method.invoke(items, args) : proxy);
        // The row's view holder builds the context menu itself, so it is called directly the way
        // the framework would.
        View.OnCreateContextMenuListener holder = (View.OnCreateContextMenuListener) row(position);
        holder.onCreateContextMenu(menu, row(position).itemView, null);
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item in the group; the group id is what onContextItemSelected acts
            // on.
            if (items.getItem(i).getGroupId() == group) {
                return items.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    @Test
    public void shareActionAndRowShareSendListeningToText() {
        // The launch played the first station; the share action describes it.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The text combines the playing entry's title and its URI.
        assertEquals("Listening to Station Three " + base + "/live", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Row 1's group 4 item shares that row's entry rather than the playing one.
        assertTrue(activity.onContextItemSelected(rowMenuItem(1, 4)));
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Recorded show " + base + "/show.mp3", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadNowCachesFileAndRowShowsIt() throws Exception {
        String uri = base + "/show.mp3";
        ImageView cacheState = (ImageView) row(1).itemView.findViewById(R.id.audio_row_cache_state);
        // Nothing is cached yet, so the row's cache icon is hidden.
        assertEquals(View.GONE, cacheState.getVisibility());

        assertTrue(activity.onContextItemSelected(rowMenuItem(1, 11)));
        idle();
        // Selecting the item queues a FileDownloader intent; running it on the test thread fetches
        // the file from the server into the cache.
        Intent request = nextStarted(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, request).create().get().onHandleIntent(request);
        idle();

        assertTrue(cacheService.isCached(uri));
        File file = new File(cacheService.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // The download's autoplay intent plays the cached file, and the rows redraw.
        Intent play = nextStarted(AudioService.class);
        // The autoplay intent carries the downloaded row's index, 1.
        assertEquals(1, play.getIntExtra("com.selbedex.extra.TRACK_INDEX", -1));
        // ShadowMediaPlayer fails to prepare a source it has no info for, so the cached file's
        // local path gets a 10 s entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audioController.withIntent(play).startCommand(0, 1);
        idle();

        // row() lays the recycler out again, so the view is read from the rebound holder.
        cacheState = (ImageView) row(1).itemView.findViewById(R.id.audio_row_cache_state);
        assertEquals(View.VISIBLE, cacheState.getVisibility());
        assertEquals(R.drawable.ic_cached, shadowOf(cacheState.getDrawable()).getCreatedFromResId());
        // The current item keeps its remote URI even though playback comes from the cached file.
        assertEquals(uri, audioController.get().getCurrentItem().uri);
    }
}
