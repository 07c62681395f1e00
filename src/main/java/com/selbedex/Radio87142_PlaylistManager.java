/*
 * Background service that loads a playlist file, expands the last loaded playlist from
 * string-array resources, or saves it, reporting each outcome as a local broadcast. LOAD, EXPAND
 * and SAVE run one at a time on the IntentService worker thread, while CANCEL is intercepted in
 * onStartCommand on the main thread and reaches the running work through volatile flags on the
 * loader and expander. The static lastPlaylist links the actions: LOAD and EXPAND cache their
 * result there, and EXPAND and SAVE read it, so a load must come first. Every status change is
 * also committed to SharedPreferences so that readStatus and the is* helpers can query it from
 * other components.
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

public class Radio87142_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
	 * volatile; every broadcast copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * cancelled, loader and expander are set in onStartCommand on the main thread while
	 * onHandleIntent reads them on the worker thread, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistIo loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance and can be read through getLastPlaylist by
	 * components that receive the broadcasts.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Builds an explicit LOAD intent; an intent lacking the max-age extra would get a one-day
	 * limit in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.selbedex.Radio87142.PlaylistManager.action.LOAD", null, context, Radio87142_PlaylistManager.class);
		i.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", filename);
		// zero disables the age check
		i.putExtra("com.selbedex.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	public Radio87142_PlaylistManager() {
		super("Radio87142_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent, which is ignored. A CANCEL that reaches this
		// method does nothing, because onStartCommand already acted on it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selbedex.Radio87142.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.selbedex.PlaylistManager.extra.FILENAME");
				// With the one-day default, a file whose timestamp is 25 hours old loads as STALE
				// and yields no playlist.
				long maxAgeMillis = intent.getLongExtra("com.selbedex.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					boolean notCancelled;
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// check for cancellation
					notCancelled = !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled());
					// A cancel wins even if loadPlaylist returned a playlist: status becomes
					// CANCELLED_LOADING and an ERROR broadcast goes out instead of
					// PLAYLIST_LOADED.
					if (!notCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// if we have a loaded playlist, cache it
						if (playlist != null) {
							// The broadcast carries only the filename and id, so lastPlaylist is
							// set before sending; receivers then fetch the playlist through
							// getLastPlaylist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// cache the value
							lastPlaylist = playlist;
							broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// Reached without a cancel when loadPlaylist set NOT_FOUND, STALE or
						// ERROR_LOADING; that status is passed on to receivers.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// the status explains why the playlist could not be loaded
						broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.STATUS", status.name());
						// no playlist id
						broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// A null or empty filename fails before any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.selbedex.Radio87142.PlaylistManager.action.EXPAND".equals(action)) {
				// lastPlaylist is read once into preExpanded, so a setLastPlaylist call during
				// expansion does not change which playlist is expanded.
				setStatus(PlaylistStatus.EXPANDING);
				
				// expand the last loaded playlist
				Playlist preExpanded = lastPlaylist;
				// client can request the expanded list be saved under a filename
				String savePlaylistAsFilename = null;
				boolean saveAfterExpanding = false;
				String preExpandedId = null;
				if (preExpanded != null) {
					preExpandedId = preExpanded.id;
					// All four resource ids must be supplied: the default 0 is not a valid id, and
					// getStringArray throws Resources.NotFoundException for it.
					int epFilesResId = intent.getIntExtra("com.selbedex.PlaylistManager.extra.FILES_RES_ID", 0);
					int epTitlesResId = intent.getIntExtra("com.selbedex.PlaylistManager.extra.TITLES_RES_ID", 0);
					int epDescriptionsResId = intent.getIntExtra("com.selbedex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int epTrackTypeResId = intent.getIntExtra("com.selbedex.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					savePlaylistAsFilename = intent.getStringExtra("com.selbedex.PlaylistManager.extra.FILENAME");
					// A missing filename extra gives null, which passes this test; savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(savePlaylistAsFilename) && intent.getBooleanExtra("com.selbedex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					Playlist expandedPlaylist = null;
					// A cancel that arrived before this point skips expansion, and the !cancelled
					// guard further down keeps a second error from being sent.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpanded.id);
					}
					else if (preExpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander is stored in the field before expand runs, so a
							// CANCEL handled in onStartCommand can reach it mid-expansion. It
							// copies position, repeat mode and play order from the loaded
							// playlist.
							this.expander = new Playlist.PlaylistExpander(preExpanded.id, preExpanded.name);
							if (expander != null) {
								this.expander.currentIndex = preExpanded.currentIndex;
								this.expander.startPosition = preExpanded.startPosition;
								this.expander.repeatMode = preExpanded.repeatMode;
								this.expander.playOrder = preExpanded.playOrder;
								String[] epFiles = resources.getStringArray(epFilesResId);
								String[] epTitles = resources.getStringArray(epTitlesResId);
								String[] epDescriptions = resources.getStringArray(epDescriptionsResId);
								String[] epTrackTypes = resources.getStringArray(epTrackTypeResId);
								expandedPlaylist = this.expander.expand(epFiles, epTitles, epDescriptions, epTrackTypes).build();
							}
						}
					}
					// The cancel check comes after expand returns and takes precedence over any
					// playlist it built.
					if ((expander != null) && expander.isCancelled()) {
						// cancellation requested from client
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, preExpandedId);
					}
					else if (expandedPlaylist != null) {
						// AudioService is notified with the playlist as it was before expansion,
						// not with expandedPlaylist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(preExpanded);
						if (expandedPlaylist != null) {
							// lastPlaylist is replaced before the broadcast, so receivers and any
							// later SAVE see the expanded list.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// cache the expanded playlist
							lastPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistAsFilename);
						}
					}
					else if (!cancelled) {
						// expanded results missing (a cancel before expanding was reported above)
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, preExpandedId);
					}
				}
				else {
					// No playlist has been loaded or expanded in this process, so the error
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.selbedex.Radio87142.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever lastPlaylist holds; savePlaylist reports a null playlist or a bad
				// filename as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.selbedex.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, filename);
			}
			else if ("com.selbedex.Radio87142.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns null on not found, stale, I/O error, loader error or cancel. A cancel leaves the
	 * status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistIo();
		if (loader != null) {
			try {
				// now is taken before the load, so the age is measured from when the request
				// began.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (this.loader.isCancelled() || this.loader.hasError()) {
					// cancelled or failed
					if (this.loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long diff = now - loader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
					// gives diff above the limit, so STALE. A negative diff, from a timestamp in
					// the future, is also STALE; maxAgeMillis 0 skips both tests.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						// loaded but out of date
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService learns of the playlist here, before onHandleIntent sends
						// PLAYLIST_LOADED.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING lines at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader left by a LOAD, so onDestroy and CANCEL now act on the
			// writer.
			this.loader = new Playlist.PlaylistIo(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Success returns here; an IOException falls through to ERROR_SAVING and the
					// error broadcast.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancellation requests are handled here, before the worker thread
		if (intent != null) {
			String action = intent.getAction();
			if ("com.selbedex.Radio87142.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (this.loader != null) {
					this.loader.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Close any object in process
		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so broadcastManager is set by the time
		// anything is broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows, and a receiver calling readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// also store it in shared prefs (to persist for callers)
		SharedPreferences sp = getSharedPreferences("com.selbedex.Radio87142.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.selbedex.Radio87142.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Sends the current status, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.selbedex.Radio87142.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// status explains what failed. expanding/saving can include playlist id
		broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.selbedex.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This matches the action and broadcast strings. The extra keys use
	 * "com.selbedex.PlaylistManager." without "Radio87142".
	 */
	public static String getActionPrefix() {
		return "com.selbedex.Radio87142.PlaylistManager.";
	}

	/**
	 * All the is* helpers read the persisted status; after a cancelled load the status stays
	 * LOADING, so isLoading keeps returning true. isSaving is also true while expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
}
