package com.selbedex;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Loads the listener stats of a SHOUTcast stream from the server's 7.html page
 * (<code>&lt;body&gt;CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE&lt;/body&gt;</code>).
 * <p>
 * A failure is first reported to {@link TrackListener#onError} with the URL the task was executed
 * with and a code: -1 the page has no data line, -3 the line is malformed (both mean the URL gives
 * no stats), -2 the page could not be read (worth a retry). {@link TrackListener#onStatsLoaded}
 * is then called in every case, with {@link ListenerStats#empty()} on failure.
 */
final class HtmlTrackInfoLoader extends TrackInfoTask<String, ListenerStats> {
    interface TrackListener {
        /** On the main thread. */
        void onStatsLoaded(ListenerStats stats);

        /** On the loader's thread, before onStatsLoaded. */
        void onError(String url, int errorCode);
    }

    static final int NO_DATA_LINE = -1;
    private static final int READ_FAILED = -2;
    static final int BAD_DATA_LINE = -3;
    private static final int TIMEOUT_MS = 10000;
    // Enough for the page; a server that answers with audio instead is not read further.
    private static final int MAX_CHARS = 16384;

    private final TrackListener listener;

    HtmlTrackInfoLoader(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        String url = urls[0];
        String page;
        try {
            page = read(url);
        } catch (IOException e) {
            listener.onError(url, READ_FAILED);
            return ListenerStats.empty();
        }
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            listener.onError(url, NO_DATA_LINE);
            return ListenerStats.empty();
        }
        // The limit keeps commas inside the song title.
        String[] f = page.substring(start + "<body>".length(), end).trim().split(",", 7);
        try {
            return new ListenerStats(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            listener.onError(url, BAD_DATA_LINE);
            return ListenerStats.empty();
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        listener.onStatsLoaded(stats);
    }

    /** GETs scheme://host:port/7.html of the stream URL (its path and query dropped). */
    private static String read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // SHOUTcast v1 servers send the page to browsers only, and the stream to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            Reader in = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int n;
            while (sb.length() < MAX_CHARS && (n = in.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            in.close();
            return sb.toString();
        } finally {
            connection.disconnect();
        }
    }
}
