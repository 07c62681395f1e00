package com.selbedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service downloads, keeps track of and caches audio files.
 * It saves and loads its cache of downloaded items to and from disk, and broadcasts its actions locally
 * so that other components can follow the state of the items they are interested in.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Receives intents when messages are broadcast:
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selbedex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			    String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename)) {
					// The save has completed:
					lastSaveTime = System.currentTimeMillis();
					// Broadcast to UI
                    Intent localBroadcast = new Intent();
                    localBroadcast.setAction("com.selbedex.AudioCache.broadcast.SAVED");
                    localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    localBroadcast.putExtra("com.selbedex.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localBroadcast);
					// Cleared before the queued load starts, so a save requested by that load is
					// not mistaken for this one.
					savingFilename = "";
					// Immediately launch a queued load?
					if ((nextFilename != null) && (nextFilename.length() > 0)) {
						loadCache(nextFilename);
						nextFilename = "";
					}
				} // filename matches
			} // SAVED
			else if ("com.selbedex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			    String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
					// Immediately launch a queued load?
					if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
			} // CANCELLED
            else if ("com.selbedex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    // Immediately launch a queued load?
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        loadCache(nextFilename);
                        nextFilename = "";
                    }
                }
            } // ERROR
        } // onReceive
	} // end receiver
	


    /**
     * Receives intents when messages are broadcast:
     */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			if ("com.selbedex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    // Did we want to merge this cache?
                    if (intent.getBooleanExtra("com.selbedex.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;
                        // Don't merge current cache
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.eventListener = mapListener;
                                map.statusListener = cacheListener;
                                // If the current map is different, merge it into the new one
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                // Make the new one current
                                cacheMap = map;
                                // Save it to cacheMaps
                                putCacheMap(currentFilename, cacheMap);
                                // Delete the file
                                File f = getFileStreamPath(filename);
                                final String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    CacheAsyncTask task = new CacheAsyncTask(new CacheAsyncTask.ResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The outcome of deleting a merged cache file is ignored
                                        }
                                    });
                                    task.execute(path);
                                } // file exists
                                // Remember that this file no longer exists
                                markNotFound(AudioCacheService.this, filename);
                                // Remove it from cacheMaps
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                delete = true;
                            } // map != null
                        } // !currentFilename
                        // Only a completed merge counts as a change. A LOADED broadcast for the
                        // current file, or for a map not held in cacheMaps, is dropped here.
                        if (delete) {
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast to UI
                            broadcastLoaded(filename);
                        }
                    } // MERGE_AND_DELETE
                    else if (filename.equals(currentFilename)) {
                        // If no map is registered under this name, switchCache calls loadCache,
                        // which does nothing while loadingFilename still holds this same name.
                        // That is why loadingFilename is cleared only at the end of this branch.
                        switchCache(filename, true);
                        // Successfully loaded a queued load?
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        // Mark last changed time so that the switch gets saved
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast to UI
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } // LOADED
            else if ("com.selbedex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.selbedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                // Did we want to merge this file, but it doesn't exist on disk?
                if (intent.getBooleanExtra("com.selbedex.extra.MERGE_AND_DELETE", false)) {
                    // The missing file is remembered so mergeAndDelete skips it from now on.
                    // markNotFound ignores a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.selbedex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
                // Ignore failed merges
                if (!intent.getBooleanExtra("com.selbedex.extra.MERGE_AND_DELETE", false) && (filename != null)) {
                    if (filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        } // onReceive
	} // end receiver
	
    

	/**
	 * Receives intents when messages are broadcast:
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.selbedex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
			    String key = intent.getStringExtra("com.selbedex.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.selbedex.extra.PATH");
                    // Play now?
                    if (intent.getBooleanExtra("com.selbedex.extra.AUTOPLAY", false)) {
                        // A cancelled PendingIntent means its target is gone, so the autoplay is
                        // just skipped.
                        PendingIntent intentToFire = intent.getParcelableExtra("com.selbedex.extra.AUTOPLAY_INTENT");
                        if (intentToFire != null) {
                            try {
                                intentToFire.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Was this pending?
                    if (isPending(key)) {
                        // isPending has already shown pendingDownloads is non-null. An emptied set
                        // goes back to null, keeping the rule that null means nothing pending.
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        // Send regular intent to UI
                        broadcastDownloaded(key, path);
                        // May need to stop the foreground service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // Not pending, just send to the UI:
                    else {
                        // Broadcast to UI
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.selbedex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.selbedex.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // May need to stop the foreground service
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.selbedex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.selbedex.extra.KEY");
                if ((key != null) && (key.length() > 0) && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // May need to stop the foreground service
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } // ERROR
        } // onReceive
	} // end receiver
	

	
    /**
     * Receives intents when messages are broadcast:
     */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		/**
		 * Receives messages from the FileDownloader service, updates the cache and passes them on to the UI.
		 */
        @Override
        public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
            // Does the intent match the current cache we're managing?
            final String filename = intent.getStringExtra("com.selbedex.extra.AUDIO_CACHE_FILENAME");
            // True only when the broadcast names the cache being managed now, and never when the
            // extra is null. Otherwise a URI is accepted only if the current map already has an
            // entry for it.
            final boolean forCurrentCache = (filename != null) && filename.equals(currentFilename);
			if ("com.selbedex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // Validate params
                boolean send = ((fromUri != null) && (fromUri.length() > 0)
                                && (forCurrentCache || cacheMap.hasEntry(fromUri)));
                if (send) {
                    String toPath = intent.getStringExtra("com.selbedex.extra.TO_PATH");
                    // Update cache status
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Make sure this is member of pending queue
                    addPending(fromUri);
                    // Broadcast to UI
					Intent localBroadcast = new Intent();
					localBroadcast.setAction("com.selbedex.AudioCache.broadcast.DOWNLOADING");
                    localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					localBroadcast.putExtra("com.selbedex.extra.FROM_URI", fromUri);
					localBroadcast.putExtra("com.selbedex.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(localBroadcast);
                }
            } // DOWNLOADING
			if ("com.selbedex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // Validate params
                boolean includeInCache = ((fromUri != null) && (fromUri.length() > 0)
                                && (forCurrentCache || cacheMap.hasEntry(fromUri)));
                if (includeInCache) {
                    String toPath = intent.getStringExtra("com.selbedex.extra.TO_PATH");
                    // Update cache status
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // Play now?
                    boolean play = intent.getBooleanExtra("com.selbedex.extra.AUTOPLAY", false);
                    if (play) {
                        // A cancelled PendingIntent means its target is gone, so the autoplay is
                        // just skipped.
                        PendingIntent intentToFire = intent.getParcelableExtra("com.selbedex.extra.AUTOPLAY_INTENT");
                        if (intentToFire != null) {
                            try {
                                intentToFire.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // May need to stop a foreground service?
                    boolean countsAsActive = (forCurrentCache || isPending(fromUri));
                    // Remove from pending queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Send intent to UI
                    broadcastDownloaded(fromUri, toPath);
                    // Only downloads counted in activeDownloads count down. The counter is clamped
                    // at 0, so extra or repeated broadcasts cannot push it negative. At 0 the
                    // cache is saved if it changed, and the service leaves the foreground.
                    if (countsAsActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If it isn't for the current cache, let the Updater record it in its own cache:
                if (!forCurrentCache) {
                    // Validate params
                    String toPath = intent.getStringExtra("com.selbedex.extra.TO_PATH");
                    if ((filename != null) && !filename.isEmpty()
                            && (fromUri != null) && !fromUri.isEmpty()
                            && (toPath != null) && !toPath.isEmpty()) {
                        // Send to updater for background updating of cache:
                        Intent updateReq = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                        updateReq.setAction("com.selbedex.AudioCacheUpdater.action.SET_DOWNLOADED");
                        // Copy all the extras
                        if (intent != null) {
                            updateReq.putExtras(intent.getExtras());
                        }
                        // These are put after putExtras so they override any extras with the same
                        // names copied from the downloader broadcast.
                        updateReq.putExtra("com.selbedex.extra.AUDIO_CACHE_FILENAME", filename);
                        updateReq.putExtra("com.selbedex.extra.KEY", fromUri);
                        updateReq.putExtra("com.selbedex.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateReq);
                    }
                }
			} // DOWNLOADED
			else if ("com.selbedex.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // Validate params
                boolean send = ((fromUri != null) && (fromUri.length() > 0)
                                && (forCurrentCache || cacheMap.hasEntry(fromUri)));
                if (send) {
                    // This is just an effect on the UI, to present the amount downloaded.
                    long bytes = intent.getLongExtra("com.selbedex.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.selbedex.extra.TOTAL_BYTES", 0);
                    // Use only filename for this:
					String toPath = intent.getStringExtra("com.selbedex.extra.TO_PATH");
					// Example: "/sdcard/cache/a.mp3" gives "a.mp3". A backslash is tried only when
					// there is no slash. A path with neither is used whole, and a null path gives
					// "".
					String basename = "";
					if (toPath != null) {
						basename = toPath;
						int separatorIndex = toPath.lastIndexOf('/');
						if (separatorIndex < 0) {
							separatorIndex = toPath.lastIndexOf('\\');
						}
						if (separatorIndex >= 0) {
							basename = toPath.substring(separatorIndex + 1);
						}
					}
					Notification notification = getNotificationBuilder()
                        .setContentText(basename)
						.setProgress((int) totalBytes, (int) bytes, false)
                        .build();
                    // Same id as the foreground notification started in startDownload, so this
                    // updates it in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } // PROGRESS
			else if ("com.selbedex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // Validate params
                boolean cancel = ((fromUri != null) && (fromUri.length() > 0)
                                && (forCurrentCache || cacheMap.hasEntry(fromUri)));
                if (cancel) {
                    // Update cache status
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					// May need to stop a foreground service?
                    boolean countsAsActive = (forCurrentCache || isPending(fromUri));
                    // Remove from pending queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // stopForeground service
                    if (countsAsActive) {
                        activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
                }
            } // CANCELLED
            else if ("com.selbedex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // Validate params
                boolean abort = ((fromUri != null) && (fromUri.length() > 0)
                        && (forCurrentCache || cacheMap.hasEntry(fromUri)));
                if (abort) {
                    // Update cache status
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // Pass on the error message:
                    String errorMessage = intent.getStringExtra("com.selbedex.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent localBroadcast = new Intent();
                        localBroadcast.setAction("com.selbedex.AudioCache.broadcast.ERROR");
                        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        localBroadcast.putExtra("com.selbedex.extra.ERROR_MESSAGE", errorMessage);
                        localBroadcast.putExtra("com.selbedex.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(localBroadcast);
                    } else {
                        broadcastError();
                    }
                    // May need to stop a foreground service?
                    boolean countsAsActive = (forCurrentCache || isPending(fromUri));
                    // Remove from pending queue
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // stopForeground service
                    if (countsAsActive) {
                        activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
                }
            } // ERROR
		} // onReceive

	} // end receiver
	


	/**
	 * The caches kept in memory, by filename.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Receives broadcast messages from AudioCacheSaver:
	 */
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Receives broadcast messages from AudioCacheLoader:
	 */
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Receives broadcast messages from AudioCacheUpdater:
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Receives broadcast messages from FileDownloader:
	 */
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Sends broadcasts to local components.
	 */
	LocalBroadcastManager localBroadcastManager;

    
    private NotificationManager notificationManager;

	
	/**
	 * The last time the cache was changed.  Compared against lastSaveTime to determine whether the cache should be
	 * saved to disk.
	 */
	private long lastChangeTime;
	/**
	 * The last time the cache was saved to disk.
	 */
	private long lastSaveTime;
    /**
     * The filename for the cache that is currently being managed.
     */
	private String currentFilename = "";
	/**
	 * The next filename to be loaded once the current save has finished.
	 */
	private String nextFilename = "";
    
    
    /**
     * The listener we pass status changes on to.
     */
	private StatusListener listener;

	
	/**
	 * The filename currently being saved to disk.  Empty if nothing saving.
	 */
	private String savingFilename;
	/**
	 * The filename currently being loaded from disk.  Empty if nothing loading.
	 */
	private String loadingFilename;
	
	/**
	 * This listener receives the results of deletes done by the map.
	 */
	private AudioCacheMap.CacheEventListener mapListener = new AudioCacheMap.CacheEventListener() {
		@Override
		public void onDeleteResult(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				// Failure is reported with the key and a message that names the path.
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
    };

	/**
	 * The current instance of the AudioCacheMap, copied from cacheMaps when it is being switched, and it manages the
	 * items for the currently managed document.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	
	
	/**
	 * Downloads that are underway.  Null when nothing pending.
	 */
	private Set<String> pendingDownloads;
	
	/**
	 * A counter of active downloads.  Incremented in startDownload() and decremented when a download finishes, is
	 * cancelled or fails.  When it reaches 0, saveIfChanged() is called and the service leaves the foreground.
	 */
	private int activeDownloads;

	
	
	/**
	 * Receives status changes from the map, marks the cache as changed and re-broadcasts them to the UI.
	 */
	private StatusListener cacheListener = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.CacheState newStatus) {
			// Every status change marks the cache as changed, so the next saveIfChanged writes it.
			lastChangeTime = System.currentTimeMillis();
			// Broadcast to UI
			Intent intent = new Intent();
            intent.setAction("com.selbedex.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selbedex.extra.STATUS", newStatus.name());
            intent.putExtra("com.selbedex.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
            // Pass to user listener
			if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
		}
	};
	
	
	
	/**
	 * Returns an Api for local use, which allows it to be shared with whatever interested parties there may be.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this same service.
		return new LocalBinder<>(this);
	}

	
	
	@Override
	public boolean onUnbind(Intent intent){
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the notification channel for downloads
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure we have a cache
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheListener;
		
		// Register a broadcast for downloader:
		if (downloaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.selbedex.FileDownloader.broadcast.DOWNLOADED");
            messageFilter.addAction("com.selbedex.FileDownloader.broadcast.DOWNLOADING");
			messageFilter.addAction("com.selbedex.FileDownloader.broadcast.PROGRESS");
			messageFilter.addAction("com.selbedex.FileDownloader.broadcast.CANCELLED");
			messageFilter.addAction("com.selbedex.FileDownloader.broadcast.ERROR");
			messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, messageFilter);
			}
		}
		
		// Register a broadcast for saver:
		if (saverReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.selbedex.AudioCacheSaver.broadcast.SAVED");
            messageFilter.addAction("com.selbedex.AudioCacheSaver.broadcast.CANCELLED");
            messageFilter.addAction("com.selbedex.AudioCacheSaver.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, messageFilter);
                // Saving state starts empty, because no save has been started by this instance.
                savingFilename = "";
			}
		}
		
		// Register a broadcast for loader:
		if (loaderReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.selbedex.AudioCacheLoader.broadcast.LOADED");
            messageFilter.addAction("com.selbedex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            messageFilter.addAction("com.selbedex.AudioCacheLoader.broadcast.CANCELLED");
            messageFilter.addAction("com.selbedex.AudioCacheLoader.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, messageFilter);
                // Loading state starts empty, because no load has been started by this instance.
                loadingFilename = "";
			}
		}

		// Register a broadcast for Updater:
		if (updaterReceiver == null) {
            IntentFilter messageFilter = new IntentFilter("com.selbedex.AudioCacheUpdater.broadcast.SAVED");
            messageFilter.addAction("com.selbedex.AudioCacheUpdater.broadcast.CANCELLED");
            messageFilter.addAction("com.selbedex.AudioCacheUpdater.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, messageFilter);
			}
		}

	} // onCreate
	

	
	@Override
	public void onDestroy() {
		
		// Unregister broadcasts
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
            savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
            loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// This must run before cacheMap is set to null, because saveIfChanged saves cacheMap. The
		// receivers are already unregistered, so this instance never sees the result of this final
		// save.
		saveIfChanged();

		// Free resources
		if (cacheMap != null) {
            // The map may outlive the service in the static cacheMaps. Detaching the listeners
            // stops it from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.eventListener = null;
        }
		cacheMap = null;
		
		super.onDestroy();
	} // onDestroy

	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	

	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.selbedex.AudioCache.action.START")) {
			// Nothing to do: starting the service is enough
		}
		else if (action.equals("com.selbedex.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
			// Use current if none passed:
			if (((filename == null) ||(filename.length() == 0)) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			// If requested, only save if changed:
			if (intent.getBooleanExtra("com.selbedex.extra.ONLY_IF_CHANGED", false) == false || hasChanges()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.selbedex.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.selbedex.extra.FILENAME");
			// Use current if none passed:
			if (((filename == null) ||(filename.length() == 0)) && (currentFilename != null && currentFilename.length() > 0)) {
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (action.equals("com.selbedex.AudioCache.action.SET_ITEM")) {
			// Nothing to do
		}
		else if (action.equals("com.selbedex.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.selbedex.extra.FROM_URI"),
				intent.getBooleanExtra("com.selbedex.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.selbedex.extra.AUTOPLAY", false),
				intent.getParcelableExtra("com.selbedex.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.selbedex.AudioCache.action.DELETE")) {
			deleteCached(intent.getStringExtra("com.selbedex.extra.FROM_URI"));
		}
		// Not restarted after the process is killed, and pending start intents are not
		// redelivered.
		return START_NOT_STICKY;

	} // onStartCommand
	


    /**
     * Saves the current map as the cache for the given filename.
     *
     * @param filename
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }



    /**
     * Saves the cache of the current filename if it has changed since the last save.
     */
	private void saveIfChanged() {
		if (hasChanges()) {
			startSaver(currentFilename, cacheMap);
		}
	}
	

	
    /**
     * Starts the saver service to save the given entries to disk under the given filename.
     */
	private void startSaver(String filename, AudioCacheMap entries) {
		if ((filename != null) && (filename.length() > 0) && (entries != null)) {
			// A second save of a file already being saved is skipped. savingFilename is cleared
			// only when the saver broadcasts SAVED, CANCELLED or ERROR for it.
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The intent carries only the filename. The entries must be in cacheMaps under
				// that name before the saver starts so that it can find them.
				putCacheMap(filename, entries);
				intent.putExtra("com.selbedex.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	final void broadcastError() {
		// Send intent to UI:
		Intent localBroadcast = new Intent();
		localBroadcast.setAction("com.selbedex.AudioCache.broadcast.ERROR");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.putExtra("com.selbedex.extra.FILE", "");
		localBroadcastManager.sendBroadcast(localBroadcast);
	}


    
    /**
     * Starts the loader service to load the cache for the given filename from disk.
     * @param filename
     */
	final void loadCache(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			// A load already running for this filename is not started twice. Unlike the saver, the
			// loader is started as a plain service.
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.selbedex.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// Remove it from queue if it matches:
				if (filename.equals(nextFilename)) {
					nextFilename = "";
				}
			}
		}
	} // loadCache
	
	
	
	/**
	 * Notify listeners that we've loaded a cache.
	 */
	final void broadcastLoaded(final String filename) {
		Intent localBroadcast = new Intent();
		localBroadcast.setAction("com.selbedex.AudioCache.broadcast.LOADED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcast.putExtra("com.selbedex.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localBroadcast);
	}


	
	/**
	 * Notify listeners that loading or saving a cache was cancelled.
	 */
	final void broadcastCancelled(final String filename) {
		Intent localBroadcast = new Intent();
		localBroadcast.setAction("com.selbedex.AudioCache.broadcast.CANCELLED");
        localBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcast.putExtra("com.selbedex.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(localBroadcast);
	}


    
    /**
     * Add the given file to the list of pending downloads.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            // Created only when needed. The handlers set it back to null when it empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    } // addPending

    /**
     * Check if the given file is pending, which indicates a download is underway (but not complete).
     */
	final boolean isPending(String fromUri) {
		return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
	}


    
    //
    // :: Foreground notifications
    //

    private NotificationCompat.Builder notificationBuilder;

    /**
     * @return a notifier for downloads:
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is shared and changed on each use. Content text set for one download stays
        // until the next call sets it; startDownload resets it to empty.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }


    
	/**
	 * Put the given cache in the map of filenames, if a valid filename.
	 * A null cache removes the entry for the filename.
	 * @param filename
	 * @param cacheMap
	 */
	public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
		// A null or empty filename is ignored. A null map removes the entry for that filename.
		if (filename != null) {
			if (filename.length() > 0) {
                if (cacheMaps == null) {
                    // The map is static and shared by every service instance, so it uses a
                    // concurrent map and is created on first use.
                    cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
                }
                if (cacheMaps != null) {
                    // Set non-null values
                    if (cacheMap != null) {
                        cacheMaps.put(filename, cacheMap);
                    }
                    // Remove nulls
                    else {
                        cacheMaps.remove(filename);
                    }
                }
			}
		}
	}
	
	
	/**
	 * Get the cache specified for the given filename, if it exists.
	 * @param filename
	 * @return
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null for a null or empty filename, or when no map has been stored yet.
		if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
		}
        return null;
	}

    
    
    /**
     * Switches the managed cache to the one for the given filename.
     * There may already be one keyed in that we use.  Otherwise we make a new one and load it with data from disk.
     */
	private void switchCache(final String filename, boolean saveCurrent) {
        AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			// A fresh map is registered before loading, so the loader result finds it by filename.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheListener;
			// Record the new map in the list:
			putCacheMap(filename, cacheMap);
			// And load the new one from disk
			loadCache(filename);
		}
		// Use the existing one:
		else {
			map.eventListener = mapListener;
			map.statusListener = cacheListener;
            // If requested and the maps differ, merge current into given
            if (saveCurrent && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
			cacheMap = map;
		}
		// Modify the filename to match so that broadcasts will be consistent with the new map.
        currentFilename = filename;
	} // switchCache

	/**
	 * @return true if the current cache has changed since the last save.
	 */
    private boolean hasChanges() {
		// Both times start at 0, so nothing counts as changed before the first status change.
		// Example: a change at 1000 and a save at 1200 gives false; a further change at 1300 gives
		// true.
		return (lastChangeTime > lastSaveTime);
	}

	
	
    /**
     * Remembers that the cache file with the given name doesn't exist.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // One flag per file, for example "notfound_b.cache". apply writes it in the
                    // background.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }



    /**
	 * Called to merge another cache into the current one and delete it.
	 */
	public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            // Maybe we already tried it and it's not there:
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            // Skipped when the file is known to be missing or is the current file. The loader
            // receiver would also refuse to merge the current file.
            if (!notFound && !filename.equals(currentFilename)) {
                // Use the service to ensure it runs independently:
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.selbedex.extra.FILENAME", filename);
                intent.putExtra("com.selbedex.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
	}

	
	/**
	 * Change the managed cache to the one for the given filename, saving the previous one.
	 *  @param filename a path to store the cache.
	 */
	@Override
	public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
			if (cacheMap != null) {
				// Can ignore if there is actually no change:
				if (filename.equals(currentFilename)) {
					return;
				}
				// No current file: merge the current entries into the new cache
				if ((currentFilename == null) || (currentFilename.length() <= 0)) {
					switchCache(filename, true);
					return;
				}
				// Save previous cache
				putCacheMap(currentFilename, cacheMap);
				saveCache(currentFilename);
			}
			// Switch to the new one and load it
            switchCache(filename, false);
		} // valid filename
	}


    
    /**
	 * Start download of the given uri using the FileDownloader service.
     *
     * @return true if the item is already in the cache, already pending or the download was queued, false otherwise.
     */
    public final boolean startDownload(final String fromUri, final boolean overWrite, final boolean autoplay, final PendingIntent autoplayIntent)
    {
        // Already pending, we can skip it:
        if (isPending(fromUri)) {
            return true;
        }
        // If null or empty, we want to give up on the request:
        boolean result = false;
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // If we're not overwriting, it may be current in the cache, so check that first:
            boolean downloadRequired = true;
            // The cached flag alone is not enough. The file must still exist on disk, or the item
            // is downloaded again.
            if (!overWrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    downloadRequired = false;
                    // update status: already downloaded
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    // Send intent to UI
                    Intent intent = new Intent();
                    intent.setAction("com.selbedex.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
                    intent.putExtra("com.selbedex.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    // And don't send off a request to the FileDownloader
                    result = true;
                }
            } // not overwrite && current
            // Queue up the download if we can:
            if (downloadRequired && NetworkState.isAvailable()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

                activeDownloads++;
                // Uses the same id as the progress notifications, so progress updates replace the
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Make sure it exists so that we can write the file:
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                // Recalculate the preferred target path:
                String toPath = cacheMap.makeFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                // Request immediate download:
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
                intent.putExtra("com.selbedex.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.selbedex.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.selbedex.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.selbedex.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.selbedex.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.selbedex.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.selbedex.extra.OVERWRITE", false);
                // Don't take things as audio that aren't appropriate.
                ArrayList<String> wrongTypes = new ArrayList<String>();
                wrongTypes.add("text/html");
                intent.putStringArrayListExtra("com.selbedex.extra.UNACCEPTABLE_MIME_TYPES", wrongTypes);
                startService(intent);
                // Add to status: pending
                addPending(fromUri);
                // It's been queued alright:
                result = true;
            }
        } // exists && not blank file
        return result;
    } // startDownload


    
    //
    // :: Services and Download Actions
    //

    /**
     * Broadcast to UI that something was downloaded:
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.selbedex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbedex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
        intent.setAction("com.selbedex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
        intent.putExtra("com.selbedex.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.selbedex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selbedex.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selbedex.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}



	@Override
	public final void setProgress(String fromUri, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, percent);
		}
	}


	
	@Override
	public final void setState(String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}


	public final void setCached(String fromUri, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(fromUri, cached);
		}
	}

	
	@Override
	public final boolean isCached(String fromUri) {
		return (cacheMap != null ? cacheMap.isCached(fromUri) : false);
	}


	@Override
	public final boolean hasEntry(String fromUri) {
		return (cacheMap != null ? cacheMap.hasEntry(fromUri) : false);
	}

    
	
	@Override
	public final CacheItem getCacheItem(String fromUri) {
		// With no map, an empty item is returned, never null.
		return ((cacheMap != null) ? cacheMap.getCacheItem(fromUri) : CacheItem.empty());
	}
	
	
	@Override
	public final String getFilePath(String fromUri) {
		// With no map, an empty path is returned, never null.
		return ((cacheMap != null) ? cacheMap.getFilePath(fromUri) : "");
	}

    

	/**
     * Just queue up a download and return true if it's queued.
     */
	public final boolean queueDownload(String fromUri) {
        // Never overwrites and never autoplays.
        return startDownload(fromUri, false, false, null);
	}


    
    @Override
	public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cacheMap.getStatus(fromUri);
			// Only queued or running downloads are cancelled. For any other status no request is
			// sent.
			if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
				// Send intent:
				Intent intent = new Intent("com.selbedex.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
				intent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
				intent.putExtra("com.selbedex.extra.TIMESTAMP", System.currentTimeMillis());
                // The downloader's CANCELLED broadcast carries this filename back, which makes
                // forCurrentCache true for the current cache.
                intent.putExtra("com.selbedex.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}



    /**
     * Does an async task to delete the file, and set the cache status.
     */
	public final boolean deleteCached(final String fromUri) {
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Without a network nothing is deleted, and the result is false.
            if (NetworkState.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        // Start the file delete:
                        File f = new File(path);
                        if (f.exists()) {
                            // Listen for the response:
                            CacheAsyncTask task = new CacheAsyncTask(new CacheAsyncTask.ResultCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    // cacheMap is read when the result arrives. A cache switch in
                                    // between applies this update to the map that is current then.
                                    if (result) {
                                        cacheMap.setCached(fromUri, false);
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                            return true;
                        } // File exists
                        else {
                            // The file is already gone, so only the entry is reset, with no
                            // broadcast.
                            cacheMap.setCached(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    // Also true when the cached entry has an empty path, though nothing changes
                    // then.
                    return true;
                } // valid cache
            } // valid state
        } // valid uri
		return false;
	}

} // end service class
