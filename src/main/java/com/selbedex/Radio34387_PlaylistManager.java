/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The current playlist lives in a static
 * field that getPlaylist and setPlaylist share with the rest of the app. EXPAND and SAVE both work
 * on that field, so a load or setPlaylist must come first. Each step records a PlaylistStatus both
 * in a volatile field and in SharedPreferences, which the static is* helpers read without a
 * service instance. CANCEL intents are caught in onStartCommand on the main thread, where they
 * flag the loader and expander in use on the worker thread.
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

public class Radio34387_PlaylistManager extends IntentService
{
    /**
     * Action strings are matched with equals in onHandleIntent and onStartCommand, so any intent
     * sent to this service must carry one of these exact values.
     */
    private static final String    ACTION_PREFIX = "com.selbedex.Radio34387.PlaylistManager.action";
    
    private static final String    ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String    ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String    ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String    ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
    
    /**
     * Extras use their own prefix, which differs from the action and broadcast prefixes, so
     * senders and receivers must use these constants rather than rebuilding the keys.
     */
    private static final String    EXTRA_PREFIX = "com.selbedex.PlaylistManager.extra";
    
    private static final String    EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String    EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String    EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String    EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String    EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String    EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * A value of 0 or less turns off the staleness check in loadPlaylist. When the extra is
     * absent, LOAD falls back to one day.
     */
    private static final String    EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    
    private static final String    EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
    private static final String    EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String    BROADCAST_PREFIX = "com.selbedex.Radio34387.PlaylistManager.broadcast";
    private static final String    BROADCAST_PLAYLIST_LOADED  = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String    BROADCAST_PLAYLIST_NOT_LOADED  = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String    BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String    BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
  
    private static final String    BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
  
    /**
     * The status is stored under PREFERENCES_STATUS_KEY as the enum constant's name(), which
     * readStatus turns back into a constant with valueOf.
     */
    private static final String    PREFERENCES_FILENAME = "com.selbedex.Radio34387.PlaylistManager";
    private static final String    PREFERENCES_STATUS_KEY = "STATUS";

    
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistIo loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Only the CANCEL branch of onStartCommand sets this, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory mirror of the stored status. updateStatus changes both together, and
     * broadcastError and the NOT_LOADED broadcast send this value as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives any one service instance. A successful LOAD or EXPAND replaces it,
     * and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN when the key has never been written. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCES_STATUS_KEY))
        {
            retVal = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return(retVal);
    }
    
    static Playlist getPlaylist()
    {
        return(currentPlaylist);
    }

    /**
     * EXPANDING counts as running here and also as saving in isSaving, so both helpers return true
     * during an expansion.
     */
    static boolean isRunning(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Returns the shared prefix with a trailing dot. Every action string and every broadcast
     * string above begins with this text.
     */
    public static String getActionPrefix()
    {
        return("com.selbedex.Radio34387.PlaylistManager.");
    }

    /**
     * Sets the max age to 0, so loadPlaylist skips the age check and any file that reads without
     * error comes back FRESH.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio34387_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio34387_PlaylistManager()
    {
        super("Radio34387_PlaylistManager");
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus from another component
     * sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFERENCES_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left untouched, so an in-progress write is not
        // asked to cancel. An expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING)
        {
            // Cancel any active loading operation
            if (loader != null)
            {
                if (loader.isReading() || loader.isWriting())
                    loader.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
            }
        }
        
        // Cancel any active expansion operation
        if (expander != null)
        {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so the LOAD, EXPAND and SAVE
     * branches never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so isRunning is briefly true
                // even for a request that fails at once.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null filename produces an error broadcast with no filename extra. An empty one
                // is sent back as "".
                if (filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation can come from the flag, from the loader just used, or from an
                // expander left by an earlier EXPAND in this same instance. Any one of them turns
                // the result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (loadedPlaylist == null)
                {
                    // Reached with the status that loadPlaylist left behind: STALE, NOT_FOUND or
                    // ERROR_LOADING. currentPlaylist keeps its previous value.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                else
                {
                    // Broadcast that the playlist has been loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
                    // Save the loaded playlist
                    currentPlaylist = loadedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    // Sent after currentPlaylist is replaced, so receivers calling
                    // getPlaylist get the new playlist.
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Nothing here checks that a load has finished. The branch works on whatever
                // currentPlaylist holds when this intent is reached in the queue.
                updateStatus(PlaylistStatus.EXPANDING);
                
                // Expands whatever the last load or setPlaylist left. With nothing loaded
                // there is nothing to expand.
                Playlist collapsed = currentPlaylist;
                if (collapsed == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured now so the error broadcasts below still name this playlist
                // after currentPlaylist changes.
                String playlistId = collapsed.id;
                
                // A missing extra gives 0, which is not a valid resource id, and getStringArray
                // then throws Resources.NotFoundException, which this method does not catch. All
                // four array ids must therefore be supplied.
                final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int tracksDescriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int playlistTracksTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces no save. A null filename with the flag set still
                // reaches savePlaylist, which stores ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expanded = null;
                // A CANCEL received earlier in this instance skips expansion entirely. expanded
                // stays null, and the checks below then report the cancellation again.
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, collapsed.id);
                }
                else
                {
                    Resources resources = getResources();
    
                    if (resources != null)
                    {
                        // A new expander is stored in the field so that onStartCommand and
                        // onDestroy can cancel it while expand runs.
                        expander = new Playlist.PlaylistExpander(collapsed.id, collapsed.name);
                        
                        String[] filenames = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] types = null;
    
                        if (expander != null)
                        {
                            filenames = resources.getStringArray(playlistFilesResId);
                            titles = resources.getStringArray(playlistTitlesResId);
                            descriptions = resources.getStringArray(tracksDescriptionResId);
                            types = resources.getStringArray(playlistTracksTypesResId);

                            // Copies the collapsed playlist's metadata onto the expander so that
                            // the built playlist carries it.
                            expander.description = collapsed.description;
                            expander.source = collapsed.source;
                            expander.category = collapsed.category;
                            expander.extras = collapsed.extras;

                            expanded = expander.expand(filenames, titles, descriptions, types).build();
                        }
                    }
                }
    
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expanded == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else
                {
                    // AudioService is given the collapsed playlist, and this happens before
                    // currentPlaylist is replaced by the expanded one.
                    updateStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(collapsed);
                    
                    if (expanded != null)
                    {
                        // broadcast that the playlist has been expanded.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
                        // Save the loaded playlist
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
    
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            
                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves currentPlaylist as it stands. If it is null, savePlaylist stores
                // ERROR_SAVING and sends an error broadcast.
                updateStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }
    
    
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a CANCEL
     * reach a LOAD or EXPAND that is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                    loader.cancellation = Playlist.PlaylistIo.Cancellation.REQUESTED;
                
                if (expander != null)
                    expander.cancel();
                
                // stopSelf leads to onDestroy, which repeats the cancel requests. The CANCEL
                // intent is still passed to super and queued, and onHandleIntent does nothing with
                // it.
                stopSelf();
            }
        }
        
        return(super.onStartCommand(intent, flags, startId));
    }
    
    /**
     * Returns a playlist only when the load succeeded, was not cancelled and is fresh enough. The
     * status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING. On cancel the status stays LOADING,
     * for the caller to store CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Try to load the playlist
        loader = new Playlist.PlaylistIo();
        if (loader != null)
        {
            try
            {
                // The clock is read before load, so the time spent reading counts toward the
                // playlist's age.
                final long when = System.currentTimeMillis();
                
                loader.load(this, filename);
    
                if (loader.isCancelled() || loader.hasError())
                {
                    if (loader.hasError())
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    return(null);
                }
    
                // Worked example: when = 10000 and timestamp = 4000 give an age of 6000, which
                // with a max age of 5000 means STALE. A timestamp later than when gives a negative
                // age, which is also STALE.
                final long age = when - loader.timestamp;
                
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    updateStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.toPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    
                    // AudioService is notified only after FRESH has been stored.
                    AudioService.onPlaylistLoaded(playlist);
                }
                
            }
            catch (java.io.FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (java.io.IOException e)
            {
                // Unexpected error loading playlist
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
                return(playlist);
            }
        }
        
        return(playlist);
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        // Try to save the playlist
        updateStatus(PlaylistStatus.SAVING);
        // Replaces the loader with a writer, so a CANCEL or onDestroy that arrives now targets
        // this save. onDestroy skips it because the status is SAVING.
        loader = new Playlist.PlaylistIo(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call readStatus see the
                // final state.
                updateStatus(PlaylistStatus.SAVED);

                // Notify subscribers that the playlist has been saved.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (java.io.IOException e)
            {
                // Unexpected error saving playlist
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                return;
            }
        }
    }

    /**
     * Sends the current status name and adds the filename and playlist id only when they are
     * non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
}
