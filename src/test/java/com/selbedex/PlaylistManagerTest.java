/*
 * Runs each of the three playlist manager services through one shared sequence of actions by
 * calling onHandleIntent directly on the test thread. Each test subclass swaps in Resources that
 * answer getStringArray from the static arrays field. setUp points those arrays at a local server
 * that serves a two-entry PLS at /list.pls. listen registers a local receiver for the manager's
 * broadcasts, and received turns them into "NAME STATUS" strings and clears them. protocol gets
 * each manager's status reader and playlist slot as lambdas, so the same asserts apply to all
 * three managers.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The LOAD / EXPAND / SAVE protocol of the three playlist managers, run as the screens run it.
 * Each manager is its own code, so each goes through the protocol; the error paths are tried on
 * Radio87142's.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The key prefix for every extra: FILENAME, STATUS, SAVE_AFTER_EXPANDING, the resource ids and
     * MAX_AGE_MILLISECS are appended to it.
     */
    private static final String EXTRA = "com.selbedex.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * This field is static because the Resources built in the static withArrays reads it on every
     * call. setUp replaces it for each test.
     */
    private static String[][] arrays;
    private Application app;
    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<>();

    /** The track arrays the screens keep in resources, here pointing at the test's server (ids 1-4). */
    static Resources withArrays(Resources base) {
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Ids 1 to 4 map to arrays[0] to arrays[3]; any other id throws
                // ArrayIndexOutOfBoundsException.
                return arrays[id - 1];
            }
        };
    }

    public static class Manager87142 extends Radio87142_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager34387 extends Radio34387_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    public static class Manager65618 extends Radio65618_PlaylistManager {
        @Override
        public Resources getResources() {
            return withArrays(super.getResources());
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The PLS has two titled entries, so expanding it adds the tracks One and Two.
        byte[] pls = ("[playlist]\nFile1=" + base + "/one\nTitle1=One\nFile2=" + base + "/two\nTitle2=Two\n"
                + "NumberOfEntries=2\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/list.pls", exchange -> {
            exchange.sendResponseHeaders(200, pls.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pls);
            }
        });
        server.start();
        // The rows are files, titles, descriptions and track types, in that order. The first
        // station is a PLAYLIST pointing at list.pls and the second is a LIVE stream.
        arrays = new String[][]{{base + "/list.pls", base + "/live"}, {"List", "Live"}, {"", ""}, {"PLAYLIST", "LIVE"}};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent that carries categories matches only if the filter lists each one. Adding
        // DEFAULT lets broadcasts that carry it through, and broadcasts with no category still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent action(String prefix, String action) {
        return new Intent(prefix + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
    }

    /** The broadcasts sent since the last call, as "NAME STATUS". */
    private List<String> received() {
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled before the collected intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The last dot segment of the action, plus the STATUS extra if present. For example,
            // "…broadcast.PLAYLIST_NOT_LOADED" with STATUS "ERROR_LOADING" gives
            // "PLAYLIST_NOT_LOADED ERROR_LOADING".
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        // Clearing the list makes each call return only the broadcasts sent since the previous
        // call.
        broadcasts.clear();
        return names;
    }

    /** LOAD of a broken and a missing file, EXPAND saved to that file, LOAD of it within the max age. */
    private void protocol(String prefix, Consumer<Intent> manager, Supplier<PlaylistStatus> status,
                          Consumer<Playlist> setSlot, Supplier<Playlist> slot) throws IOException {
        listen(prefix);
        // a saved file that is no playlist fails to load
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            // A one-byte file exists but cannot be parsed, which gives ERROR_LOADING rather than
            // NOT_FOUND.
            out.write('x');
        }
        manager.accept(action(prefix, "LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), received());
        assertEquals(PlaylistStatus.ERROR_LOADING, status.get());
        app.deleteFile(FILE);
        manager.accept(action(prefix, "LOAD"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());
        assertEquals(PlaylistStatus.NOT_FOUND, status.get());

        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.key = "key";
        seed.id = "com.selbedex.Screen";
        seed.source = Playlist.PlaylistSource.AUTOMATIC;
        // EXPAND works on the playlist already in the manager's slot. The expanded result keeps
        // this seed's id, as the check on expanded.id below shows.
        setSlot.accept(seed.build());
        Intent expand = action(prefix, "EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        manager.accept(expand);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, status.get());
        assertTrue(app.getFileStreamPath(FILE).isFile());
        Playlist expanded = slot.get();
        assertEquals("com.selbedex.Screen", expanded.id);
        // The 3 items are the two PLS entries (One, Two) followed by the live station, whose uri
        // is arrays[0][1].
        assertEquals(3, expanded.size());
        assertEquals("One", expanded.getItem(0).title);
        assertEquals(arrays[0][1], expanded.getItem(2).uri);

        // Emptying the slot means the next LOAD can only fill it from the saved file.
        setSlot.accept(null);
        manager.accept(action(prefix, "LOAD"));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        // FRESH: the file was saved just before, and no MAX_AGE_MILLISECS extra is given.
        assertEquals(PlaylistStatus.FRESH, status.get());
        assertTrue(expanded.hasSameTracks(slot.get()));
    }

    @Test
    public void radio87142Manager() throws Exception {
        String prefix = Radio87142_PlaylistManager.getActionPrefix();
        // A new service is built and created for each intent, so no state carries over in the
        // service object. State is shared only through the file and the manager's static slot and
        // status.
        Consumer<Intent> manager = intent -> Robolectric.buildService(Manager87142.class).create().get().onHandleIntent(intent);
        protocol(prefix, manager, () -> Radio87142_PlaylistManager.readStatus(app),
                Radio87142_PlaylistManager::setLastPlaylist, Radio87142_PlaylistManager::getLastPlaylist);

        // a saved list older than the max age is stale
        Thread.sleep(20);
        // After the 20 ms sleep the saved file is older than the 10 ms max age, so LOAD reports
        // STALE.
        manager.accept(action(prefix, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
        // a LOAD without a file name, an EXPAND with no list loaded
        manager.accept(action(prefix, "LOAD").putExtra(EXTRA + "FILENAME", ""));
        Radio87142_PlaylistManager.setLastPlaylist(null);
        manager.accept(action(prefix, "EXPAND"));
        assertEquals(List.of("ERROR ERROR_LOADING", "ERROR ERROR_EXPANDING"), received());
    }

    @Test
    public void radio34387Manager() throws Exception {
        // This manager runs only the shared protocol. The stale and error paths are tried only on
        // Radio87142's manager.
        protocol(Radio34387_PlaylistManager.getActionPrefix(),
                intent -> Robolectric.buildService(Manager34387.class).create().get().onHandleIntent(intent),
                () -> Radio34387_PlaylistManager.readStatus(app),
                Radio34387_PlaylistManager::setPlaylist, Radio34387_PlaylistManager::getPlaylist);
    }

    @Test
    public void radio65618Manager() throws Exception {
        protocol(Radio65618_PlaylistManager.getActionPrefix(),
                intent -> Robolectric.buildService(Manager65618.class).create().get().onHandleIntent(intent),
                () -> Radio65618_PlaylistManager.getStatus(app),
                Radio65618_PlaylistManager::setSharedPlaylist, Radio65618_PlaylistManager::getSharedPlaylist);
    }
}
