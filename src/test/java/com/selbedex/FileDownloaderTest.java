/*
 * Tests FileDownloader against a JDK HttpServer on a free local port serving three paths: a 3 MiB
 * audio body, a short HTML page, and a slow body held back until the test releases it. A local
 * broadcast receiver stores each broadcast's action suffix in received and the whole intent in
 * intents, and events() drains received after idling the main looper. The first test calls
 * onHandleIntent on the test thread. The second goes through onStartCommand so the service's
 * worker runs the jobs, and uses two latches to queue a download and cancels while that worker is
 * blocked in a request.
 */
package com.selbedex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.selbedex.FileDownloader.broadcast.";
    /**
     * 3 MiB is 3145728 bytes; the same value is sent as Content-Length, written as the body and
     * expected as the file size and final progress.
     */
    private static final int SIZE = 3 * 1024 * 1024;

    /**
     * received holds action suffixes and is drained by events(); intents keeps every broadcast for
     * the whole test, so its indexes count from the test's first broadcast.
     */
    private final List<String> received = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    /**
     * requested opens when the slow handler is entered; release holds that handler's response
     * until the test opens it.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A fixed length of SIZE, so the client knows the total size before the body arrives.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // Length 4 matches the four bytes of "<p/>"; the text/html type is the one every
            // request marks as unacceptable.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<p/>".getBytes("UTF-8"));
            }
        });
        server.createContext("/slow.mp3", exchange -> {
            requested.countDown();
            try {
                // Waits at most 10 seconds and then answers whether or not the test released it,
                // so the handler thread is not held past that.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // answer anyway
            }
            exchange.sendResponseHeaders(200, 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        dir = context.getFilesDir();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR")) {
            filter.addAction(PREFIX + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getAction().substring(PREFIX.length()));
                intents.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Every request carries timestamp 1000, OVERWRITE false and text/html as unacceptable; the
     * cancel test copies the slow request's URI and timestamp to target it.
     */
    private Intent request(String path, String file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra("com.selbedex.extra.FROM_URI", base + path);
        intent.putExtra("com.selbedex.extra.TO_PATH", new File(dir, file).getPath());
        intent.putExtra("com.selbedex.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.selbedex.extra.TIMESTAMP", 1000L);
        intent.putExtra("com.selbedex.extra.OVERWRITE", false);
        intent.putStringArrayListExtra("com.selbedex.extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    /** Waits until the service's worker has sent {@code count} broadcasts. */
    private List<String> events(int count) throws InterruptedException {
        // Polls for at most 200 × 50 ms = 10 s, idling the main looper each time because
        // LocalBroadcastManager delivers there; it returns whatever arrived, so a short list fails
        // the caller's assertion.
        for (int i = 0; i < 200 && received.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return events();
    }

    private List<String> events() {
        // Idles first so posted broadcasts are delivered, then returns a copy and clears received
        // for the next step.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>(received);
        received.clear();
        return events;
    }

    @Test
    public void downloadsFromTheServerAndReportsErrors() {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // Called directly, onHandleIntent runs on the test thread, so every broadcast is already
        // posted when events() idles.
        service.onHandleIntent(request("/song.mp3", "song.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), events());
        // Index 2 is the second PROGRESS, sent once the whole body has arrived, so its progress
        // and total both equal SIZE.
        Intent progress = intents.get(2);
        assertEquals(SIZE, progress.getLongExtra("com.selbedex.extra.PROGRESS_BYTES", 0));
        assertEquals(SIZE, progress.getLongExtra("com.selbedex.extra.TOTAL_BYTES", 0));
        assertEquals(SIZE, new File(dir, "song.mp3").length());

        // No context serves /missing.mp3, so the server answers 404.
        service.onHandleIntent(request("/missing.mp3", "missing.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), events());
        // The page arrives with status 200 but is refused for its text/html type.
        service.onHandleIntent(request("/page", "page.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), events());
        // Neither failed download leaves a file behind.
        assertFalse(new File(dir, "missing.mp3").exists() || new File(dir, "page.mp3").exists());
    }

    @Test
    public void matchingCancelStopsOnlyTheRunningDownload() throws Exception {
        FileDownloader service = Robolectric.buildService(FileDownloader.class).create().get();
        // the service's own worker takes the slow job; a second download waits in its queue
        service.onStartCommand(request("/slow.mp3", "slow.mp3"), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.onStartCommand(request("/song.mp3", "song.mp3"), 0, 2);

        Intent other = new Intent("com.selbedex.FileDownloader.action.CANCEL");
        other.putExtra("com.selbedex.extra.FROM_URI", base + "/other.mp3");
        // This cancel names a URI that no download uses and carries no timestamp.
        service.onStartCommand(other, 0, 3);
        Intent cancel = new Intent("com.selbedex.FileDownloader.action.CANCEL");
        cancel.putExtra("com.selbedex.extra.FROM_URI", base + "/slow.mp3");
        cancel.putExtra("com.selbedex.extra.TIMESTAMP", 1000L);
        // Same URI and timestamp as the running slow download.
        service.onStartCommand(cancel, 0, 4);
        // the service stays up for the queued download
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Only now does the slow handler answer, after both cancels have reached the service.
        release.countDown();
        // the cancel intents reach the queue too: they start no download
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED",
                "DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), events(7));
        // The cancelled download leaves no file, while the queued download after it is written in
        // full.
        assertFalse(new File(dir, "slow.mp3").exists());
        assertEquals(SIZE, new File(dir, "song.mp3").length());
    }
}
