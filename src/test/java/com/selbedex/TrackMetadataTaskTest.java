/*
 * Tests that HtmlTrackInfoTask and AssetTrackInfoTask hand a track's tags to a MetadataCallback,
 * or hand it null when the source cannot be read. Each test first registers metadata or an
 * exception with ShadowMediaMetadataRetriever, keyed by a DataSource equal to the one the task
 * reads. It then runs the task, waits for its background result and idles the main looper so the
 * callback has run. The local server returns the same bytes for every path under /files/, so only
 * the registered shadow data tells the cases apart.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The fixed body served for every file, which also follows 100 padding bytes in the asset
     * test.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0};

    private HttpServer server;
    /**
     * Last value given to the callback, which stays null both when nothing arrived and when null
     * arrived; calls tells those two apart.
     */
    private TrackMetadata received;
    private int calls;

    private final MetadataCallback callback = new MetadataCallback() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            received = metadata;
            calls++;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context matches any path starting with /files/, so song.mp3 and broken.mp3 get the
        // same body.
        server.createContext("/files/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    private void finish(TrackInfoTask<?, TrackMetadata> task) throws Exception {
        // Blocks until the background work ends and throws TimeoutException after 20 seconds.
        task.get(20, TimeUnit.SECONDS);
        // Runs whatever the task posted to the main looper, which the assertions rely on to see
        // the callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tagsOfAServedFileReachTheCallback() throws Exception {
        String url = url("song.mp3");
        // The shadow finds metadata by an equal DataSource, so this one is built from the same URL
        // with an empty header map.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
        task.execute(url);
        finish(task);

        // The callback fires exactly once per task.
        assertEquals(1, calls);
        assertEquals("The Band", received.artist);
        assertEquals("First Album", received.album);
        assertEquals("1999", received.year);
    }

    @Test
    public void unreadableFileGivesNullMetadata() throws Exception {
        String url = url("broken.mp3");
        // This source makes the shadow retriever throw, and the test expects one callback carrying
        // null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not a media file"));

        HtmlTrackInfoTask task = new HtmlTrackInfoTask(callback);
        task.execute(url);
        finish(task);

        assertEquals(1, calls);
        assertNull(received);
    }

    @Test
    public void assetTaskReadsItsSliceOfTheDescriptor() throws Exception {
        File file = tmp.newFile("packed.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 100 zero bytes come first, so a descriptor at offset 100 with length 10 covers only
            // AUDIO.
            out.write(new byte[100]);
            out.write(AUDIO);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 100, AUDIO.length);
        // The key uses the same descriptor, offset and length as afd, so the task's read of that
        // slice finds it.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(afd.getFileDescriptor(), 100, AUDIO.length),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");

        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
        task.execute(afd);
        finish(task);

        assertEquals("Asset Artist", received.artist);
        // Only the artist was registered, so album stays null.
        assertNull(received.album);
    }
}
