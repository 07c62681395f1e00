/*
 * Runs playlist loading, resource-based expanding and saving one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast carrying a status
 * name, filename or playlist id. Every step writes a PlaylistStatus both to a field and to private
 * shared preferences, so other components can poll it through getStatus and the is* helpers
 * without binding to the service. Loaded or expanded playlists go into a static slot that outlives
 * the service and is the source for saves. Cancel intents are caught in onStartCommand on the main
 * thread, ahead of the queue, and flagged to the running store or expander.
 */
package com.selbedex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background IntentService for loading, expanding and saving playlists asynchronously.
 */
public class Radio65618_PlaylistManager extends IntentService {
	// Shared action prefix and broadcasts.
	private static final String ACTION_PREFIX = "com.selbedex.Radio65618.PlaylistManager.";
	// Intent extras use a prefix of their own.
	private static final String EXTRA_PREFIX = "com.selbedex.PlaylistManager.";

	/**
	 * Returns the prefix that every action and broadcast name below begins with; extras use
	 * EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }

	// Intent actions and broadcasts.
	private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	/**
	 * Each action selects one branch of onHandleIntent; the ACTION_CANCEL branch does nothing
	 * because onStartCommand acts on it first.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * LOADED carries filename and playlist id, NOT_LOADED carries status and filename, SAVED
	 * carries filename, EXPANDED carries the playlist id, and ERROR carries the status plus
	 * whichever of filename and id is known.
	 */
	private static final String BCAST_PLAYLIST_LOADED    = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_SAVED     = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_EXPANDED  = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR              = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras.
	private static final String EXTRA_FILENAME           = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID        = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID       = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID      = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A max age of zero or less turns off the staleness check in loadPlaylist; when the extra is
	 * absent the load branch defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS  = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS             = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Create an intent to request a manager service to load a playlist asynchronously.
	 * Clients must register a receiver for local broadcasts of BCAST_ERROR or any 
	 * of the BCAST_PLAYLIST_* actions. The saved playlist is never treated as stale.
	 * @param context The calling context.
	 * @param filename The name of playlist save file to be loaded.
	 * @return An intent to be passed to startService().
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio65618_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes loadPlaylist skip its age comparison, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistIo playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request; the load branch checks it after loading and the expand branch
	 * before expanding.
	 */
	private volatile boolean cancelled;

	// Every operation can result in a status update. The status is shared via preferences.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads preferences rather than the field, so it works from any component's context; with no
	 * stored key it returns UNKNOWN, and a stored name matching no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Both this and isSaving count EXPANDING, so while an expand runs both return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
		    || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static so it outlives each service instance: the load and expand branches replace it on
	 * success, ACTION_SAVE writes whatever it holds, and an expand fails with ERROR_EXPANDING when
	 * it is null.
	 */
	static private Playlist sharedPlaylist;
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist pl) { sharedPlaylist = pl; }

	public Radio65618_PlaylistManager() {
		super("Radio65618_PlaylistManager");
	}

	@Override public void onCreate() {
        super.onCreate();
        // Every broadcast uses this manager, so it is obtained before any intent reaches the
        // worker thread.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	private LocalBroadcastManager localBroadcastManager;

	@Override public void onDestroy() {
		// The shared preferences status is left as it is.
		// Cancel pending playlist I/O unless saving, and cancel any expanding.
		if (status != PlaylistStatus.SAVING) {
			// While the status is SAVING the store is left alone and its write continues; in any
			// other status an active read or write gets a cancellation request.
			if (playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting())) {
				playlistStore.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
			}
		}
		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty or null name moves
				// LOADING straight to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day, 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals outweighs the result, even a loaded
					// playlist, and the client gets an ERROR broadcast with CANCELLED_LOADING and
					// the filename.
					if (cancelled || (playlistStore!=null && playlistStore.isCancelled())
					    || (playlistExpander!=null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						sharedPlaylist = playlist;

						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					} else {
						// A null playlist arrives with its reason already stored by loadPlaylist,
						// such as STALE, NOT_FOUND or ERROR_LOADING, and that name is sent as the
						// status extra.
						Intent notloadedIntent = new Intent();
						notloadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notloadedIntent.putExtra(EXTRA_STATUS, status.name());
						notloadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notloadedIntent);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Builds the expanded playlist from the string-array resources
				// whose ids are passed in the intent extras.
				Playlist expandedPlaylist = null;
				// Expansion starts from the current shared playlist; without one the branch ends
				// with ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
				Playlist original = sharedPlaylist;
				if (original != null) { 
					// Each id must name a string-array resource; the default 0 names none, and
					// getStringArray then throws Resources.NotFoundException.
					int filesResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, since "".equals(null) is false, and the
					// later save then ends in ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String playlistId = original.id;
					// A cancel already flagged skips building the expander and reports
					// CANCELLED_EXPANDING with the playlist id.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(original.id, original.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copies the original's current index, repeat mode, play order and
								// start position into the expander before expand and build.
								playlistExpander.currentIndex = original.currentIndex;
								playlistExpander.repeatMode   = original.repeatMode;
								playlistExpander.playOrder    = original.playOrder;
								playlistExpander.startPosition = original.startPosition;

								expandedPlaylist = playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that lands during expand() is reported as CANCELLED_EXPANDING and
					// discards any result, leaving the shared playlist unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// The shared slot is replaced and EXPANDED stored before the broadcast;
						// the optional save then moves the status through SAVING to SAVED or
						// ERROR_SAVING.
						sharedPlaylist = expandedPlaylist;

	                	updateStatus(PlaylistStatus.EXPANDED);
	                	AudioService.onPlaylistExpanded(original);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared slot holds; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand().
	        }
		}
	}

	// Cancel requests are handled here, ahead of the queued work.
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, so a cancel reaches the
		// store and expander while the worker is still busy; super still queues the cancel intent,
		// and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
			} 
			if (playlistExpander != null) {
	    		playlistExpander.cancel();
			}
			// stopSelf ends the service, and onDestroy repeats the cancellation checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Each load gets a new store object, which onStartCommand and onDestroy reach through the
		// volatile field.
		playlistStore = new Playlist.PlaylistIo();
		if (playlistStore != null) {
			try {
				Playlist playlist = null;
				// The clock is read before the file is loaded, so loading time does not add to the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancel leaves the status at LOADING and a broken file stores ERROR_LOADING;
				// onHandleIntent then reports either cancellation or NOT_LOADED.
				if (playlistStore.isCancelled() || playlistStore.hasError()) {
					if (playlistStore.hasError()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: with the one-day default, a file stamped 25 hours ago gives an age of
				// 90,000,000 ms, above 86,400,000, so it is STALE; a timestamp in the future gives
				// a negative age and is STALE too.
				long age = now - playlistStore.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					updateStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// Only a load that passes the age check is converted to a Playlist and passed
					// to AudioService.
					playlist = playlistStore.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}

				return playlist;
			} catch (FileNotFoundException fex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
        // A null playlist or a null or empty filename skips the write and falls to the
        // ERROR_SAVING path with an error broadcast.
        if (playlist!=null && filename!=null && !"".equals(filename)) {
        	updateStatus(PlaylistStatus.SAVING);
			// The store is replaced with one built from this playlist, so onDestroy and cancel
			// requests act on this write.
			playlistStore = new Playlist.PlaylistIo(playlist);
			
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
	        	updateStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);
				saved = true;
			} catch (IOException ioex) {
				ioex.printStackTrace();
				// Drop down to save error.
			}
		}
        // saved becomes true only after save returns and the SAVED broadcast is sent, so an
        // IOException lands here.
        if (! saved) {
        	updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
        }
	}

	private static final String PREFERENCES_NAME = "com.selbedex.Radio65618.PlaylistManager";
	private static final String PREFERENCES_STATUS_KEY = "STATUS";
	/**
	 * The field is set first because broadcasts read status.name() from it; commit writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus updatedStatus) {
		status = updatedStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREFERENCES_STATUS_KEY, status.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * ERROR broadcasts always carry the current status name, while filename and playlist id are
	 * added only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR); 
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}
}
