/*
 * Checks how HtmlTrackInfoLoader reads listener statistics from a stream's server, using a local
 * HTTP server that serves the string in page at /7.html and records the User-Agent of each
 * request. Each test sets page, then load builds a loader whose listener stores results in loaded
 * and errors, runs it, waits for it and drains the main looper. The tests cover a parsed stats
 * line, pages without a usable line (error codes -1 and -3) and a server that is down (-2). In
 * each error case the listener also receives the shared ListenerStats.empty() instance.
 */
package com.selbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HtmlTrackInfoLoaderTest {
    private HttpServer server;
    private String page;
    private String userAgent;

    private ListenerStats loaded;
    private final List<String> errors = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The body is sent as ISO-8859-1 bytes, and its byte count is passed as the fixed
            // response length.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        // The path and query are not /7.html, so the parsing test only passes if the loader asks
        // for /7.html on the URL's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live;stream.mp3?x=1";
    }

    private void load(String url) throws Exception {
        HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new HtmlTrackInfoLoader.TrackListener() {
            @Override
            public void onStatsLoaded(ListenerStats stats) {
                loaded = stats;
            }

            @Override
            public void onError(String url, int errorCode) {
                errors.add(url + " " + errorCode);
            }
        });
        loader.execute(url);
        // get blocks for at most 20 seconds until the background work ends, and idle() then runs
        // whatever was posted to the main looper, so both fields are filled before any assert.
        loader.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statsLineOfTheServers7HtmlIsParsed() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, Part 2</body></html>";
        load(streamUrl());

        assertEquals("[]", errors.toString());
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band - Song, Part 2", loaded.getStreamTitle());
        // v1 servers hand the page to browsers only.
        assertEquals("Mozilla/5.0", userAgent);
    }

    @Test
    public void pageWithoutUsableLineMarksTheStreamUrlAsBad() throws Exception {
        String url = streamUrl();
        page = "<html><head><title>Not a SHOUTcast server</title></head></html>";
        load(url);
        assertEquals("[" + url + " -1]", errors.toString());
        assertSame(ListenerStats.empty(), loaded);

        errors.clear();
        loaded = null;
        // Five numbers and no title make a line that is too short, which is reported with -3
        // rather than the -1 for no line at all.
        page = "<html><body>12,1,40,100,9</body></html>";
        load(url);
        assertEquals("[" + url + " -3]", errors.toString());
        assertSame(ListenerStats.empty(), loaded);
    }

    @Test
    public void unreachableServerIsNotMarkedBadButStillEndsTheWait() throws Exception {
        String url = streamUrl();
        // Stopping the server first makes the connection fail, which gives -2.
        server.stop(0);
        load(url);
        assertEquals("[" + url + " -2]", errors.toString());
        assertSame(ListenerStats.empty(), loaded);
    }
}
