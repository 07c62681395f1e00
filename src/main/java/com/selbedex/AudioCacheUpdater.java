/*
 * As an IntentService it handles requests one at a time on a worker thread. Each request loads or
 * reuses the map for the named file, marks the key as cached and DOWNLOADED with its file path,
 * saves the map atomically and reports the outcome as a local broadcast.
 */
package com.selbedex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extras KEY, PATH) in the cache map file AUDIO_CACHE_FILENAME that
 * AudioCacheService is not managing now, and broadcasts SAVED or ERROR with the request's
 * extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.selbedex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.selbedex.extra.KEY");
        String path = intent.getStringExtra("com.selbedex.extra.PATH");
        String action = "com.selbedex.AudioCacheUpdater.broadcast.SAVED";
        try {
            // If the service holds a map under this name, that map is changed in place, so the
            // held copy and the file agree; otherwise the file is read, and a missing file starts
            // an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setFilePath(key, path);
            map.save(this, filename);
        } catch (IOException e) {
            action = "com.selbedex.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so a receiver can match the result to its KEY and PATH.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
