/*
 * Tests that SetRingtoneService, given an audio item with a URL and a kind of sound, saves the
 * downloaded file, records it through the media provider and makes it the default sound, or
 * broadcasts an error. setUp does three things: it installs a fake provider under the media
 * authority, starts a local HTTP server that serves AUDIO at /tone.mp3, and registers a local
 * receiver that records the end of each broadcast action. setAsSound runs the service's work on
 * the test thread and then idles the main looper, so every broadcast has arrived before the
 * assertions read it.
 */
package com.selbedex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The served body; the saved copy must equal these five bytes exactly.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Holds the last dot-separated segment of each action in arrival order, for example
     * "RINGTONE_SET".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    /** Stands in for the system's media provider, which Robolectric does not have. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Each inserted row is kept in insert order, and its position after the add becomes its
         * id.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // No cursor is returned, so only insert keeps anything the tests can read.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the list size after adding, so the first insert into EXTERNAL_CONTENT_URI
            // returns that URI plus "/1", which is what the first test expects.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MediaStore URIs use the "media" authority, so inserts aimed at MediaStore land in this
        // instance, which the tests then inspect.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Port 0 lets the system pick a free port, which is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            // The length is known up front, so the body goes out with a Content-Length of five.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter("com.selbedex.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.selbedex.SetRingtoneService.ERROR");
        // An intent matches only if the filter holds each of its categories; adding DEFAULT keeps
        // broadcasts that carry it matching, and intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, "com.selbedex.SetRingtoneService.ERROR" becomes "ERROR".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the server at once, and each test starts its own on a new
        // port.
        server.stop(0);
    }

    /** As the screens start it: the row's item, the playlist's folder and the kind of sound. */
    private void setAsSound(String uri, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_ITEM",
                new AudioItem(uri, "Tone", "", AudioItem.TrackType.REMOTE));
        // The folder extra is present but null.
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_FOLDER", (String) null);
        intent.putExtra("com.selbedex.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly keeps the download and broadcasts on this thread, so
        // they are done before the method returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the receiver only runs once
        // it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedFileBecomesTheDefaultRingtone() throws Exception {
        setAsSound(base + "/tone.mp3", RingtoneManager.TYPE_RINGTONE);
        // Exactly one broadcast, and it is the success one.
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        // The copy takes the last segment of the URL as its name and lives in the public ringtones
        // directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone.mp3");
        assertArrayEquals(AUDIO, Files.readAllBytes(copy.toPath()));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // "/1" is the id the fake provider gave its first and only insert.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1", String.valueOf(ringtone));
        assertEquals(copy.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void unreachableFileIsAnError() {
        // No server context matches this path, so HttpServer answers 404.
        setAsSound(base + "/missing.mp3", RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), broadcasts);
        // A failed download leaves the alarm setting unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
