package com.selbedex;

import android.content.Context;
import android.os.Environment;
import android.support.v4.util.AtomicFile;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The entries of one audio cache, keyed by source URI, and their file in the app's files
 * directory. Every change to an entry is reported to the statusListener.
 */
public class AudioCacheMap {

    public interface CacheEventListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Stands for "no cache"; compared by identity.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheEventListener eventListener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * @return the entry for the key, or an empty item when there is none.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, item);
    }

    public void setCached(String key, boolean cached) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            if (item.cached == cached) {
                return;
            }
            item.cached = cached;
        }
        changed(key, item);
    }

    public void setProgress(String key, int percent) {
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            if (item.progress == percent) {
                return;
            }
            item.progress = percent;
        }
        changed(key, item);
    }

    /**
     * Stores the path of the key's file, relative to getDirectory() when it lies there.
     */
    public void setFilePath(String key, String path) {
        String prefix = getDirectory() + File.separator;
        String name = path.startsWith(prefix) ? path.substring(prefix.length()) : path;
        CacheItem item;
        synchronized (this) {
            item = entry(key);
            if (item.fileName.equals(name)) {
                return;
            }
            item.fileName = name;
        }
        changed(key, item);
    }

    /**
     * @param keyOrName a key, or the fileName of an item
     * @return the absolute path of the file, or "" when there is none; never null.
     */
    public String getFilePath(String keyOrName) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(keyOrName);
            name = (item != null) ? item.fileName : keyOrName;
        }
        if ((name == null) || (name.length() == 0)) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * @return the directory of the cached files, in the app's directory on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selbedex/files/AudioCache").getPath();
    }

    /**
     * @return the path under getDirectory() for the key's file, unique per key.
     */
    public String makeFilePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * Merges the other map's entries into this one. The other map's entries win, except that a
     * cached entry here is kept over one there that is not cached.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                CacheItem theirs = e.getValue();
                if ((mine == null) || !mine.cached || theirs.cached) {
                    CacheItem copy = new CacheItem();
                    copy.cached = theirs.cached;
                    copy.state = theirs.state;
                    copy.fileName = theirs.fileName;
                    copy.progress = theirs.progress;
                    items.put(e.getKey(), copy);
                }
            }
        }
    }

    /**
     * Reads a map from the app's file of the given name.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it cannot be read or parsed
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        InputStream in = file.openRead();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            JSONArray entries = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            AudioCacheMap map = new AudioCacheMap(null);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = o.optString("fileName");
                item.cached = o.optBoolean("cached");
                item.progress = o.optInt("progress");
                item.state = CacheItem.CacheState.valueOf(o.optString("state"));
                // No download of an earlier run goes on: it waits in the queue again.
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
                map.items.put(o.getString("key"), item);
            }
            return map;
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map to the app's file of the given name; a reader never sees it half written.
     */
    void save(Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            write(out);
            file.finishWrite(out);
        } catch (IOException e) {
            file.failWrite(out);
            throw e;
        }
    }

    private synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray entries = new JSONArray();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            String json = new JSONObject().put("items", entries).toString();
            out.write(json.getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
