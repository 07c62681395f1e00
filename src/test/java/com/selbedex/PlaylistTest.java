/*
 * Tests Playlist and its nested builder, expander, JSON I/O and navigation, with a local HTTP
 * server serving a PLS and an M3U. The builder is checked against a screen's resource arrays,
 * including out-of-range lookups and the starting index of -1. The expander is checked on remote
 * playlists, including a relative M3U entry, an entry whose server is down and a cancelled run.
 * Saving is checked for a JSON round trip that keeps tracks, index, repeat mode, name and id, and
 * for a malformed or missing file. Navigation is checked for advance and previous under each
 * repeat mode and under shuffle.
 */
package com.selbedex;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Context context;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The PLS entries point at port 1 on loopback. The second entry has no Title line.
        serve("/list.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/a\nTitle1=Alpha\nFile2=http://127.0.0.1:1/b\n");
        // The M3U has one titled relative entry (c.mp3), a blank line, a comment line and one
        // absolute URL with no #EXTINF.
        serve("/dir/list.m3u", "#EXTM3U\n#EXTINF:-1,Gamma\nc.mp3\n\n# comment\nhttp://127.0.0.1:1/d\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String path, final String body) {
        server.createContext(path, exchange -> {
            // getBytes("UTF-8") can throw a checked exception, which the handler may throw because
            // it is declared to throw IOException.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    private static Playlist list(int size) {
        // The builder gets a null context here, and items are added straight to its list, so no
        // resources are read.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        for (int i = 0; i < size; i++) {
            builder.items.add(new AudioItem("http://127.0.0.1/" + i, "t" + i, "", AudioItem.TrackType.LIVE));
        }
        return builder.build();
    }

    @Test
    public void buildsEachScreensStationsFromItsArrays() {
        assertTrue(Playlist.isExpandable(context, R.array.Radio87142_track_types, R.array.Radio87142_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Radio34387_track_types, R.array.Radio34387_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Radio65618/list";
        // withResources reads four arrays in order: files, titles, descriptions and track types.
        Playlist playlist = builder.withResources(context, R.array.Radio65618_track_files, R.array.Radio65618_track_titles,
                R.array.Radio65618_track_descriptions, R.array.Radio65618_track_types).build();
        assertEquals(3, playlist.size());
        assertEquals("Radio65618/list", playlist.name);
        assertTrue(playlist.getItem(0).type.isLive());
        assertTrue(playlist.getItem(1).type == AudioItem.TrackType.PLAYLIST);
        AudioItem file = playlist.getItem(2);
        assertTrue(file.isDownloadable() && !file.type.isLive() && file.isWebLink());
        assertFalse(playlist.getItem(0).isDownloadable());
        // An index past the end returns null rather than throwing, and a fresh playlist's current
        // index is -1.
        assertNull(playlist.getItem(3));
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void expandsPlsAndM3uAndKeepsAnEntryWhoseServerIsDown() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening on
        // it, so fetching `down` fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String down = "http://127.0.0.1:" + closedPort + "/gone.pls";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        Playlist playlist = expander.expand(
                new String[]{base + "/list.pls", "asset.mp3", base + "/dir/list.m3u", down},
                new String[]{"Pls", "Asset", "M3u", "Down"},
                new String[]{"d1", "d2", "d3", "d4"},
                new String[]{"PLAYLIST", "ASSET", "PLAYLIST", "PLAYLIST"}).build();
        // The expected count of 6 comes from 2 PLS entries, the asset, 2 M3U entries and the
        // unreachable playlist kept as one item.
        assertEquals(6, playlist.size());
        assertEquals("http://127.0.0.1:1/a", playlist.getItem(0).uri);
        assertEquals("Alpha", playlist.getItem(0).title);
        // File2 has no title, so it takes the station's title "Pls" and description "d1".
        assertEquals("Pls", playlist.getItem(1).title);
        assertEquals("d1", playlist.getItem(1).description);
        assertTrue(playlist.getItem(2).isAsset());
        // The relative "c.mp3" is resolved against the M3U's own directory, /dir/.
        assertEquals(base + "/dir/c.mp3", playlist.getItem(3).uri);
        assertEquals("Gamma", playlist.getItem(3).title);
        assertEquals("M3u", playlist.getItem(4).title);
        // The untitled absolute M3U entry takes the station title "M3u" and is typed live.
        assertTrue(playlist.getItem(4).type.isLive());
        // A playlist that cannot be fetched stays as one PLAYLIST item with its own URL.
        assertEquals(down, playlist.getItem(5).uri);
        assertTrue(playlist.getItem(5).type == AudioItem.TrackType.PLAYLIST);
        assertEquals("name", playlist.name);
        assertEquals("id", playlist.id);

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
        cancelled.cancel();
        // Cancelling before expand makes build() return null.
        assertNull(cancelled.expand(new String[]{"a.mp3"}, null, null, null).build());
    }

    @Test
    public void savesToJsonAndLoadsBackACopy() throws Exception {
        Playlist playlist = list(3);
        playlist.id = "com.selbedex.Radio87142";
        playlist.name = "Radio87142/key";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.getItem(1).artist = "Artist";
        // The saved timestamp must fall between this time and the time of the check below.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistIo(playlist).save(context, "p.json");

        Playlist.PlaylistIo io = new Playlist.PlaylistIo();
        io.load(context, "p.json");
        assertFalse(io.hasError() || io.isCancelled());
        assertTrue(io.timestamp >= before && io.timestamp <= System.currentTimeMillis());
        Playlist loaded = io.toPlaylist(context);
        assertTrue(loaded.hasSameTracks(playlist) && playlist.hasSameTracks(loaded));
        // isSame tells the loaded copy apart from the original even though their tracks match. It
        // holds for a playlist compared with itself.
        assertFalse(loaded.isSame(playlist));
        assertTrue(playlist.isSame(playlist));
        // hasSameTracks is false for null and for a list of a different length.
        assertFalse(playlist.hasSameTracks(null) || playlist.hasSameTracks(list(2)));
        assertEquals("Artist", loaded.getItem(1).artist);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Radio87142/key", loaded.name);
        assertEquals("com.selbedex.Radio87142", loaded.id);

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistIo bad = new Playlist.PlaylistIo();
        bad.load(context, "bad.json");
        // Bad JSON is reported through hasError, while a missing file throws FileNotFoundException
        // from load.
        assertTrue(bad.hasError());
        try {
            new Playlist.PlaylistIo().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            // NOT_FOUND for the managers
        }
    }

    @Test
    public void advancesAndGoesBackUnderEachMode() {
        Playlist playlist = list(3);
        playlist.setCurrentIndex(2);
        // With the starting repeat mode, COMPLETED at the last track returns false and keeps index
        // 2. MANUAL at index 2 wraps to 0.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(0));
        // previous() at index 0 returns false and stays at 0 unless ALL_TRACKS is set.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous() goes from 0 to 2, and COMPLETED goes from 2 to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, COMPLETED returns false and keeps the index, while MANUAL still moves
        // from 0 to 1.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Under SHUFFLE each of the 20 steps must return true and land on a valid index that
        // differs from the one before.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.getCurrentIndex() != before);
        }
        // An empty playlist cannot advance even on MANUAL.
        assertFalse(list(0).advance(Playlist.AdvanceReason.MANUAL));
    }
}
