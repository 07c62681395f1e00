/*
 * Holds an ordered list of AudioItems with a current index and moves that index by play order and
 * repeat mode. PlaylistBuilder fills a Playlist from string-array resources or from parsed fields.
 * PlaylistExpander extends it: expand() fetches each PLAYLIST entry over HTTP and splices in the
 * streams it lists, then build() yields the result. PlaylistIo turns a Playlist into JSON and back
 * through the app's private files, with load() run before toPlaylist(). Shuffle draws from one
 * static Random that prepare() creates on first use.
 */
package com.selbedex;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index, a play order and a repeat mode. Built from
 * a screen's four track arrays, expanded (.pls/.m3u entries replaced by the streams they list)
 * and saved as JSON by the playlist managers.
 */
public class Playlist {

    /**
     * Enum names are written with name() by PlaylistIo.save and read back with valueOf in parse.
     * Renaming a constant makes saved files fail to load, and the same holds for PlayOrder and
     * PlaylistSource.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the user asked (MANUAL) or the track ended (COMPLETED). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by every Playlist and created lazily. advance calls prepare() before drawing from it.
     */
    private static Random random;

    String id;
    String name;
    String description;
    String category;
    PlaylistSource source;
    Map<String, String> extras;
    /** Asset folder of ASSET items; null for the top level of the assets. */
    String folder;
    PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept up to date by AudioService while it plays this list; the rows show it. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex accepts -1 up to size() - 1.
     */
    int currentIndex = -1;
    int startPosition;
    private final List<AudioItem> items = new ArrayList<>();

    /** Sets up the shared random source of shuffle play. */
    static void prepare() {
        // The null check keeps one Random across calls instead of reseeding each time.
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether any entry of the arrays is a playlist (.pls/.m3u) that has to be expanded. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // The loop is bounded by files, so types needs at least as many entries. Each type must be
        // a TrackType name, since valueOf throws for any other string.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        // Any out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, the key of the audio cache. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Out-of-range values are ignored and the old index stays. With 3 items, 3 is dropped, and
        // -1 clears the current track.
        if (index >= -1 && index < items.size()) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameAs, not by reference. The first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped. A null argument finds nothing, because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track: a repeated track stays when it ended, shuffle picks another track
     * at random, and past the end the list wraps when repeating all or when asked by the user.
     * Returns whether the index moved.
     */
    boolean advance(AdvanceReason reason) {
        int size = items.size();
        // An empty list resets the index, so getCurrent() then returns null.
        if (size == 0) {
            currentIndex = -1;
            return false;
        }
        // With ONE_TRACK a finished track stays current, but a MANUAL advance still moves on. With
        // no valid current index it falls through to pick one.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex)) {
            return false;
        }
        int next;
        if (playOrder == PlayOrder.SHUFFLE && size > 1) {
            prepare();
            if (isValidIndex(currentIndex)) {
                // Draws from size - 1 slots and shifts past the current index, so the current
                // track is never chosen again. Example: size 5, current 2: nextInt(4) gives 0..3,
                // values 2 and 3 become 3 and 4, so the results are 0, 1, 3 or 4, each equally
                // likely.
                next = random.nextInt(size - 1);
                if (next >= currentIndex) {
                    next++;
                }
            } else {
                // With no valid current track, any of the size entries can be picked.
                next = random.nextInt(size);
            }
        } else {
            // Sequential order, which shuffle also falls back to with one item. From -1 this
            // starts at index 0.
            next = currentIndex + 1;
            if (next >= size) {
                // Example: 3 items, current 2, OFF, COMPLETED: returns false and the index stays
                // 2. A MANUAL advance wraps to 0 instead.
                if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                    return false;
                }
                next = 0;
            }
        }
        // False when the index lands where it was. Example: one item, current 0, ALL_TRACKS: next
        // is 1, which wraps to 0, so it reports no move.
        boolean moved = next != currentIndex;
        currentIndex = next;
        return moved;
    }

    /** Moves to the previous track; before the first it wraps to the last when repeating all. */
    boolean previous() {
        int size = items.size();
        if (size == 0) {
            currentIndex = -1;
            return false;
        }
        // Always steps in list order, even in shuffle mode.
        int prev = currentIndex - 1;
        if (prev < 0) {
            // Example: current 0 with OFF gives prev 0, so it returns false. From -1, prev becomes
            // 0, or the last index with ALL_TRACKS, and counts as a move.
            prev = repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
        }
        boolean moved = prev != currentIndex;
        currentIndex = prev;
        return moved;
    }

    /** The same tracks in the same order (possibly another copy of the list). */
    boolean hasSameTracks(Playlist other) {
        // A size mismatch is rejected first, so the loop below never indexes past other's items.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The very same playlist object. */
    boolean isSame(Object other) {
        return this == other;
    }

    /** Makes a Playlist from a screen's track arrays, or from its parts. */
    static class PlaylistBuilder {
        String key;
        String id;
        String description;
        String category;
        PlaylistSource source;
        Map<String, String> extras;
        PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        int startPosition;
        final List<AudioItem> items = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /** One item per entry of the four string arrays, without network access. */
        PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addEntries(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        final void addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Missing titles and descriptions become "" through entry(). A missing type also
                // becomes "", which TrackType.valueOf rejects, so types needs one entry per file.
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.TrackType.valueOf(entry(types, i))));
            }
        }

        static String entry(String[] values, int i) {
            // A null array or one shorter than files yields "" instead of throwing.
            return values != null && i < values.length ? values[i] : "";
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = key;
            playlist.description = description;
            playlist.category = category;
            playlist.source = source;
            playlist.extras = extras;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.startPosition = startPosition;
            playlist.items.addAll(items);
            // Called after the items are added so the range check sees the final size. An
            // out-of-range saved index leaves the playlist at -1.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }
    }

    /**
     * Makes a Playlist from the track arrays, replacing each .pls/.m3u entry by the streams it
     * lists. An entry whose playlist cannot be fetched stays as it is.
     */
    static class PlaylistExpander extends PlaylistBuilder {
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean done;

        PlaylistExpander(String id, String name) {
            // Passes null as the Context.
            super(null);
            this.id = id;
            this.key = name;
        }

        /** Synchronous (network); runs on the manager's worker thread. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is set before the loop and cleared in finally, and done is set even when an
            // exception escapes. So isPending() is false once expand has been entered.
            running = true;
            try {
                // Cancellation is checked only between entries, so a fetch already under way runs
                // until it returns or fails.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // One-element arrays let addEntries, written for whole arrays, add just this
                    // entry.
                    String[] one = {files[i]};
                    String[] title = {entry(titles, i)};
                    String[] description = {entry(descriptions, i)};
                    String[] type = {entry(types, i)};
                    if (AudioItem.TrackType.valueOf(type[0]) == AudioItem.TrackType.PLAYLIST) {
                        try {
                            List<AudioItem> streams = fetch(files[i], title[0], description[0]);
                            // An empty result, like an IOException, falls through to addEntries,
                            // which keeps the PLAYLIST entry unexpanded.
                            if (!streams.isEmpty()) {
                                items.addAll(streams);
                                continue;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    addEntries(one, title, description, type);
                }
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /** The expanded playlist, or null when cancelled or empty. */
        @Override
        Playlist build() {
            // A cancelled expander returns null even when it has already gathered items.
            if (cancelled || items.isEmpty()) {
                return null;
            }
            return super.build();
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            // True only before expand() starts. After it finishes, done keeps this false.
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }

        private static List<AudioItem> fetch(String uri, String title, String description) throws IOException {
            HttpURLConnection connection = HttpConnector.connect(uri, "audio/x-scpls, audio/x-mpegurl, */*",
                    null, 30000, 60000);
            String text;
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                // The whole body is buffered and then decoded as UTF-8 in one go.
                text = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
            List<AudioItem> found = new ArrayList<>();
            Map<String, String> plsTitles = new HashMap<>();
            Map<String, String> plsFiles = new java.util.LinkedHashMap<>();
            String nextTitle = null;
            // A body that starts with [playlist], ignoring case and leading whitespace, is parsed
            // as PLS. Anything else is read line by line as M3U.
            boolean pls = text.trim().toLowerCase(java.util.Locale.US).startsWith("[playlist]");
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (pls) {
                    int eq = line.indexOf('=');
                    String lower = line.toLowerCase(java.util.Locale.US);
                    if (eq > 0 && lower.startsWith("file")) {
                        plsFiles.put(lower.substring(4, eq), line.substring(eq + 1).trim());
                    } else if (eq > 0 && lower.startsWith("title")) {
                        plsTitles.put(lower.substring(5, eq), line.substring(eq + 1).trim());
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // An #EXTINF title is the text after its first comma. It applies only to the
                    // next non-comment line and is cleared once that line is used.
                    nextTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    found.add(stream(uri, line, nextTitle, title, description));
                    nextTitle = null;
                }
            }
            if (pls) {
                for (Map.Entry<String, String> file : plsFiles.entrySet()) {
                    // Each file is paired with the title of the same number. A missing title gives
                    // null, so stream() falls back to the entry's title.
                    found.add(stream(uri, file.getValue(), plsTitles.get(file.getKey()), title, description));
                }
            }
            return found;
        }

        private static AudioItem stream(String base, String uri, String parsedTitle, String title, String description) throws IOException {
            String resolved = new URL(new URL(base), uri).toString();
            // A null or empty parsed title falls back to the entry's own title. Every item is made
            // LIVE.
            return new AudioItem(resolved, parsedTitle == null || parsedTitle.length() == 0 ? title : parsedTitle,
                    description, AudioItem.TrackType.LIVE);
        }
    }

    /** Loads and saves a playlist as JSON in the app's private files. */
    static class PlaylistIo {
        enum Cancellation { NONE, REQUESTED }

        /**
         * Written from another thread. load() checks it once per line read.
         */
        volatile Cancellation cancellation = Cancellation.NONE;
        /** When the file was saved, in ms since the epoch (0 when not stored). */
        long timestamp;
        private Playlist playlist;
        private volatile boolean reading;
        private volatile boolean writing;
        private boolean error;
        private boolean cancelled;

        PlaylistIo() {
        }

        PlaylistIo(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a file that is not a
         * playlist sets hasError().
         */
        void load(Context context, String filename) throws IOException {
            reading = true;
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException for a missing file, and load lets it
                // reach the caller.
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Returns before parsing, so playlist keeps its earlier value, null for a
                        // fresh PlaylistIo, and hasError() stays false.
                        if (cancellation == Cancellation.REQUESTED) {
                            cancelled = true;
                            return;
                        }
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                try {
                    JSONObject json = new JSONObject(text.toString());
                    // A file without a timestamp reads as 0, the epoch.
                    timestamp = json.optLong("timestamp", 0L);
                    playlist = parse(json);
                } catch (JSONException | IllegalArgumentException e) {
                    e.printStackTrace();
                    error = true;
                }
            } finally {
                reading = false;
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean hasError() {
            return error;
        }

        boolean isReading() {
            return reading;
        }

        boolean isWriting() {
            return writing;
        }

        /** The playlist read by load(). */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static Playlist parse(JSONObject json) throws JSONException {
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = json.optString("id", null);
            builder.key = json.optString("name", null);
            builder.description = json.optString("description", null);
            builder.category = json.optString("category", null);
            String source = json.optString("source", null);
            // A missing source stays null instead of going to valueOf.
            builder.source = source == null ? null : PlaylistSource.valueOf(source);
            builder.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            builder.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            // Passed through build()'s setCurrentIndex, so an index beyond the items read reverts
            // to -1.
            builder.currentIndex = json.optInt("currentIndex", -1);
            builder.startPosition = json.optInt("startPosition", 0);
            JSONObject extras = json.optJSONObject("extras");
            if (extras != null) {
                builder.extras = new HashMap<>();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    builder.extras.put(key, extras.getString(key));
                }
            }
            // Unlike the other fields, items is required. Without it getJSONArray throws and
            // load() sets hasError().
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", ""),
                        o.optString("description", ""), AudioItem.TrackType.valueOf(o.getString("type")));
                // These tags are not constructor arguments, so they are set on the item
                // afterwards. Missing tags become "".
                item.album = o.optString("album", "");
                item.artist = o.optString("artist", "");
                item.year = o.optString("year", "");
                builder.items.add(item);
            }
            Playlist playlist = builder.build();
            // Set after build() because PlaylistBuilder has no folder field.
            playlist.folder = json.optString("folder", null);
            return playlist;
        }

        /** Writes the playlist with the current time, through a temporary file. */
        void save(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject o = new JSONObject();
                // loadPlaylist in the manager measures the file's age from this timestamp.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                // org.json drops a key when put with a null value. So null fields are absent from
                // the file, and parse's null defaults restore them.
                o.put("description", playlist.description);
                o.put("category", playlist.category);
                o.put("source", playlist.source == null ? null : playlist.source.name());
                o.put("folder", playlist.folder);
                o.put("playOrder", playlist.playOrder.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                o.put("startPosition", playlist.startPosition);
                if (playlist.extras != null) {
                    o.put("extras", new JSONObject(playlist.extras));
                }
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                o.put("items", items);
                File target = context.getFileStreamPath(filename);
                // The JSON goes to a .tmp file first and is renamed over the target afterwards. A
                // failure while writing leaves the previous file as it was.
                File temp = new File(target.getPath() + ".tmp");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(target)) {
                    throw new IOException("cannot write " + target);
                }
            } catch (JSONException e) {
                // Wrapped so callers deal with a single exception type, IOException.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }
}
