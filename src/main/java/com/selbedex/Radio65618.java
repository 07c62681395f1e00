/*
 * Shows a radio playlist and drives a shared audio playback service and an audio cache service,
 * mirroring playback state in the play, pause, stop, title and time controls. The playlist comes
 * either from resource arrays or from a playlist manager service, whose local broadcasts
 * PlaylistManagerReceiver turns into a new playlist handed to the audio service. onStart binds
 * both services and registers the receivers; onStop saves, cancels the cache sync task, unbinds
 * and unregisters, so service events reach the screen only in between. Track info loads behind
 * dialog 3 and then shows in dialog 2. Setting a sound passes a write-settings check and a storage
 * permission request.
 */
package com.selbedex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track click and track
 * menu listener, so row taps arrive in onTrackSelected and row menus are built in
 * onCreateTrackContextMenu.
 */
public class Radio65618
        extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
            AudioListAdapter.OnTrackMenuListener {
    /**
     * Created once by showToast and reused, so a new message replaces the text of the toast
     * already on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView titleView;
    private TextView timeView;
    /**
     * Colour used to tint the controls and the title. applyColors replaces it with the toolbar
     * theme's foreground colour or with the accent colour it is given, and keeps this value when
     * no theme is found.
     */
    private int textColor = 0xdfffffff;
    /**
     * Set from textColor in applyColors, then replaced by the theme's secondary colour when a
     * toolbar theme exists.
     */
    private int toolbarColor = 0xdfffffff;
    private SeekBar seekBar;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; playTrack checks
     * it to choose between binding again and just refreshing the labels.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while the first bind is still pending.
     */
    private boolean bindRequested = false;

    /**
     * These three flags gate both the context menu entries in onCreateTrackContextMenu and the
     * handling of groups 1 to 3 in onContextItemSelected. While they are false, the ringtone,
     * notification and alarm entries are never added.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar; when false onCreateOptionsMenu removes
     * it from the options menu.
     */
    private boolean shareAsAction = true;
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this screen asks the same helper in isActivityEnabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper();

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast manager obtained in onCreate; all three receivers, and so all service
     * and playlist events, go through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped on each blinker tick. The tick first applies the current value and then inverts it,
     * so starting from false the label is hidden on the first tick and shown on the second.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the thread that built
     * it. showTrackInfo and the asset error path use it to touch dialogs from loader callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track position taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * refreshAdapter or onServiceConnected consumes it once, whichever first sees both a playlist
     * and a service, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 until onCreate resolves it; it picks the station name used in share text when no track
     * description is available.
     */
    int stationId = -1;

    /**
     * True only for a fresh launch that did not come from the notification. It asks for track 0 to
     * start once if the service is idle, and is cleared as soon as that decision is made.
     */
    private boolean autoPlayPending;

    /**
     * Both are -1 when no sound request is waiting for a permission answer. pendingTrackPosition
     * holds a track position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Background reconciliation of cache states, started when the cache service connects; onStop
     * cancels it and drops the reference.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Holds bindService's return value from onStart, becomes true on connection and false after
     * onStop or a disconnection.
     */
    private boolean cacheBound;

    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The screen's playlist. onServiceConnected may replace it with the very object the service
     * holds, after which changes to its order, repeat mode or current index are seen by both
     * sides.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private boolean activityRetained;
    private int displayRotation = -1;
    /**
     * Background colour of the controls, set only when applyColors receives a primary colour other
     * than -1.
     */
    private int controlColor;

    // For refresh spinner.
    private MenuItem refreshItem;
    /**
     * True when the refresh spinner was asked for while the refresh menu item did not exist yet;
     * onCreateOptionsMenu then starts the spinner and the flag clears. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the playlist is built by the playlist manager rather than straight from resources;
     * it decides loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks it for
     * null, since it stays null until the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. Several context menu actions fall back to start intents
     * to AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * Contents of track info dialog 2, kept in fields so onPrepareDialog can fill the dialog at
     * any time and onSaveInstanceState can carry them across a restart. showingTrackInfo is true
     * from showTrackInfo until OK or cancel closes the dialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root of dialog 2's inflated layout; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Track whose info is being fetched. It is non-null from the context menu request until
     * showTrackInfo, a cancel, an error or onDestroy, and is saved as "GettingTrackInfo" so
     * onCreate can tell a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose stats page reported no data line or a bad one.
     * isNewBadHtml compares against it, so that stream goes straight to an info dialog without
     * stats. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    // Toggles the visibility of the current time label while blinking.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Skips the tick while the time label has not yet been looked up by setCurrentTime.
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio65618_activity_title);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setActivityContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // Base refresh runs first, then the content ad is reloaded into contentAdLayout, the same
        // container onCreate fills.
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED replaces the playlist and saves it;
     * NOT_LOADED asks for expansion; EXPANDED replaces the playlist without saving here, because
     * the expand request already carried SAVE_AFTER_EXPANDING; ERROR stops the spinner only for a
     * failed expansion. The new playlist is read from the manager's shared slot, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced. A service with no
                // playlist also counts, so after a fresh start the service is given the new
                // playlist.
                boolean resume = false;

                // Resume previous playback if service is already playing
                // a track from this playlist.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().hasSameTracks(playlist)))) {
                    resume = true;
                }

                // Repeat is reset to OFF for each new playlist, while the order is read from the
                // old playlist before the swap, so a shuffle choice made on screen carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getDefaultPlaylistMode();

                // Replace the playlist.
                Playlist tempPlaylist = Radio65618_PlaylistManager.getSharedPlaylist();
                // When the manager has no shared playlist the screen keeps its current one and
                // nothing else in this branch runs.
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    // Runs before refreshAdapter so the rows are drawn with the current index and
                    // playback state taken from the service.
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    // Save the playlist.
                    savePlaylist();

                    // The savePlaylist call above hands this same object back to the manager
                    // before the SAVE request. When resuming, the service is given the new object
                    // here as well, including the case where syncWithServicePlaylist returned
                    // early because the service's tracks differ from the new list.
                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // updateNowPlaying does nothing unless the service is bound and plays this
                    // playlist.
                    updateNowPlaying();

                    // A paused service blinks the time label.
                    if ((audioService != null) && isServicePlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // Restarts the blinking of the time label for a paused service, since the
                        // swap happened outside the STATE_CHANGED broadcast that normally starts
                        // it.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expansion builds one from the resource
                // arrays; the receiver later handles EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resume = false;

                // Resume previous playback if service is already playing
                // a track from this playlist.
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     (audioService.getPlaylist().hasSameTracks(playlist)))) {
                    resume = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder order = getDefaultPlaylistMode();

                // Replace the playlist.
                Playlist tempPlaylist = Radio65618_PlaylistManager.getSharedPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncWithServicePlaylist(playlist);

                    refreshAdapter();

                    if (resume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshSpinner();
            } else if ("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selbedex.Radio65618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.selbedex.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Load and save errors change nothing here; only a
                    // failed expansion has a spinner, started by expandPlaylist, to stop.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selbedex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selbedex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the audio service's broadcasts. Because the service is shared by all audio
     * screens, every event is dropped unless the service's playlist has the same tracks as this
     * screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.selbedex.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.selbedex.extra.STATE");
                intent.getIntExtra("com.selbedex.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state extra. Playing and Preparing
                // stop the blinking and show pause; Paused shows play and blinks; Stopped resets
                // the bar and label to the start and shows play.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        // Preparing shows the service's now playing text at once, before Playing
                        // arrives, and puts the seek bar and label back to the start for the new
                        // track.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before resetting it.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    // Example: a title "Song A" is cleared to an empty string, while a title
                    // already equal to the no_track text is left as it is.
                    if ((statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change so their play and pause marks follow
                // the service; recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selbedex.broadcast.POSITION_CHANGED".equals(action)) {
                // With no seek bar only the label moves; both branches read the same SEEK_POSITION
                // extra with 0 as default.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.selbedex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // Update the time label only.
                    int position = intent.getIntExtra("com.selbedex.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.selbedex.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. Otherwise a stopped service whose title
                // is not no_track gets an empty title, matching what the Stopped case does.
                if ((nowPlayingText == null) || (nowPlayingText.length()==0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selbedex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selbedex.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title as it was.
                String statusMessage = intent.getStringExtra("com.selbedex.extra.ERROR_MESSAGE");
                if (statusMessage != null) {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    /**
     * Polls the service once a second to move the seek bar and the time label. It reposts itself
     * only while the service is playing, so the loop ends by itself on pause or stop, and
     * updateNowPlaying starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when no position is known, and the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // The next tick is posted on the seek bar in this branch and on the time label
                    // in the other, matching the view that was just updated.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    // Update the time label only.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the type name and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the oldest age it accepts
     * in milliseconds; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts that
     * follow.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.selbedex.Radio65618.PlaylistManager.action.LOAD",
            null, this, Radio65618_PlaylistManager.class);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio65618_playlist.json");
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Checks in turn that external storage is mounted, a playlist exists, the position is valid,
     * the track is not live and, for ringtones only, that the device has a phone; the first
     * failure shows a long toast and stops. When all pass, SetRingtoneService receives the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int trackPosition, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem clickedPlaylistItem =
                    playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;
                if (clickedPlaylistItem != null) {
                    if (clickedPlaylistItem.type.isLive()) {
                        String description = getSoundTypeLabel(soundType);
                        Toast.makeText(Radio65618.this,
                            getString(R.string.unable_to_set_live_stream, description),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // soundAllowed stays true unless the ringtone case is refused just below.
                        boolean soundAllowed = true;
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds go ahead.
                        if (!isPhoneAvailable()) {
                            if (soundType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(Radio65618.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                                soundAllowed = false;
                            }
                        }

                        if (soundAllowed) {
                            Intent intent = new Intent(Radio65618.this, SetRingtoneService.class);
                            intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_ITEM", clickedPlaylistItem);
                            intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.selbedex.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Radio65618.this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio65618.this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
        } else {
            String description = getSoundTypeLabel(soundType);
            Toast.makeText(Radio65618.this,
                getString(R.string.unable_to_set_no_external_storage, description),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called from the loader callbacks. The task and pending item are cleared first, so a later
     * cancel of dialog 3 finds nothing to cancel, and the dialog work is posted to the handler.
     */
    void showTrackInfo(AudioItem item, ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Fields must be filled before showDialog(2), because onPrepareDialog reads them
                // to fill the dialog.
                removeDialog(3);

                String shoutcast = "";
                // Stats identical to the ListenerStats.empty() instance, compared by reference,
                // mean there is no stream data. With data, the stream title is added after two
                // line separators; Station and Song give Station, a blank line, then Song.
                if ((stats != null) && (stats != ListenerStats.empty())) {
                    String separator = System.getProperty("line.separator");
                    // Example: item title "Station" and stream title "Song" give "Station", a
                    // blank line, then "Song"; an empty stream title leaves just "Station".
                    trackInfoTitle = (stats.getStreamTitle().length() > 0) ?
                        item.title + separator + separator + stats.getStreamTitle() : item.title;

                    // Any non-zero status counts as online. The stats block then holds one line
                    // each for status, current and unique listeners, peak, maximum and bitrate.
                    String online = getString((stats.status != 0) ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);

                    shoutcast = online + separator +
                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                        getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcast;

                // Radio entries carry no artist, album or year here, so these are emptied and
                // onPrepareDialog hides their rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);

                // Logs "Valid 7.html" when the stream URL differs from the last recorded bad one,
                // and "Invalid 7.html" otherwise.
                String bad7Html = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                Analytics.logEvent("Radio", "Show Track Info", bad7Html);
            }
        });
    }

    // Brings the new playlist in line with the playlist the service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds a different playlist object with the same tracks, the new
        // playlist's current index is moved to the service's track, and a list with different
        // tracks returns here leaving the service as it was. In every other case the new playlist
        // takes the service's playback state and becomes the service's playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compared with the field playlist, which still holds the old list when called
                // from the receiver, so the index search runs only when the service is not already
                // sharing the screen's object.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted when its item is the service's
                    // current track; otherwise the track is looked up in the new list, first as an
                    // item, then by URI. Example: index 4 holds another track than the one
                    // playing, which sits at 7 in the new list, so 7 is used.
                    int listPos = servicePlaylist.getCurrentIndex();
                    if ((listPos == -1) ||
                        !AudioItem.isSameTrack(servicePlaylist.getItem(listPos),
                                               audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            listPos = newPlaylist.indexOf(serviceTrack);
                            if (listPos == -1) {
                                listPos = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            listPos = -1;
                        }
                    }

                    // A result of -1 or any out-of-range index leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(listPos)) {
                        newPlaylist.setCurrentIndex(listPos);
                    }
                }

                // Take over the playback state of the service.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the path the cache service gives for that name exists.
     */
    private boolean isCachedFileOnDevice(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen in a fixed order: controls stub, buttons, list, restored state, launch
     * extras, then the playlist source. The list view must exist before any branch that calls
     * refreshAdapter. A non-expandable playlist is built at once from resource arrays, while an
     * expandable one waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Radio65618_activity_title);
        // The stub is swapped for the radio controls layout before the buttons are looked up,
        // since those ids live in the inflated layout.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            vs.setInflatedId((View.NO_ID));
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if not already known and wired to onClick only when
        // found, so a layout lacking one of the buttons still works.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up list.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Declares that row changes never resize the list itself, which lets RecyclerView skip
        // relayout of the list on such changes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the station id as not yet resolved.
        if (stationId == -1) {
            // Resolved once per instance.
            stationId = AppConfig.getStationId(this);
        }

        // Other initialization.
        boolean showingOrPending = false;
        // Restores the track info, status and menu fields written by onSaveInstanceState, using
        // the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means track info was being fetched when the screen went away.
            showingOrPending = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner and refresh item flags come back so onCreateOptionsMenu can rebuild the
            // refresh entry as it was.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent launchingIntent = getIntent();
        boolean fromNotification = false;
        if (launchingIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no track.
            autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher gives true, while a restart after rotation or
        // a launch from the notification gives false.
        autoPlayPending =
            ((savedInstanceState == null) && !fromNotification);

        // While the manager is already loading, no new request is sent. On a fresh start the
        // expandable flag is recomputed; otherwise the restored value is kept.
        if (Radio65618_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio65618_track_types, R.array.Radio65618_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio65618_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio65618_track_types, R.array.Radio65618_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Reload the playlist if it is older than a day.
                long ageInMillis =
                    (!showingTrackInfo && !showingOrPending) ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(ageInMillis);
            } else {
                // Playlist is not expandable.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same key as the descriptor built in expandPlaylist.
                builder.key = "Radio65618/radio_playlist_246576_67301_65618";
                builder = builder.withResources(this,
                    R.array.Radio65618_track_files,
                    R.array.Radio65618_track_titles,
                    R.array.Radio65618_track_descriptions,
                    R.array.Radio65618_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playOrder = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id; the download-and-play intent passes it
                // as PLAYLIST_ID.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Controlling the playback volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the same container refreshAds uses.
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The rotation is read once from the default display.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the two managed dialogs: 3 is an indeterminate progress dialog shown while track info
     * loads, 2 is the track info dialog. Managed dialogs are created once and reused until
     * removeDialog, and onPrepareDialog refreshes them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Backing out of the progress dialog cancels the fetch and removes the dialog only
            // while a fetch is still recorded; once showTrackInfo has cleared the task, this
            // listener does nothing.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            result = pd;
            break;
        case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(R.layout.audio_track_info, null);
            // Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's text and
            // scroll views.
            trackInfoView = layout;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    // Closing by OK or by cancel clears the flag, so a later save does not record
                    // the dialog as open.
                    showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                    }
                });
            result = builder.create();
            break;
        default:
            result = super.onCreateDialog(id);
            break;
        }

        return result;
    }

    /**
     * For 2 it fills the dialog from the track info fields; for 3 it starts the fetch whose result
     * later opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section's heading, rule and text are shown only when its field is non-empty and
        // hidden otherwise; the title always shows, falling back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;
                View heading, line;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs once the description text is laid
                            // out; trackInfoScrollY comes from saved state, or is 0 for a new
                            // dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Set by the track info context menu entry before showDialog(3).
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // A live stream whose URL is not the recorded bad one loads listener stats; a
                // recorded bad URL shows the dialog at once with empty stats.
                if (item.type.isLive()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        HtmlTrackInfoLoader.TrackListener urlListener = new HtmlTrackInfoLoader.TrackListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(final String serverUrl, int errorCode) {
                                // Recording the URL stops the next request for the same stream
                                // from fetching again. The loader still delivers its (empty)
                                // stats afterwards, which closes dialog 3.
                                if ((errorCode == HtmlTrackInfoLoader.NO_DATA_LINE) || (errorCode == HtmlTrackInfoLoader.BAD_DATA_LINE)) {
                                    lastBadHtml = serverUrl;
                                }
                            }
                        };

                        // Stored so cancelling dialog 3 or onDestroy can stop the loader.
                        HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(urlListener);
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    // Files read their metadata in the background, but the callback ignores it and
                    // shows the dialog with empty stats, so only the title and description appear.
                    pendingTrackItem = item;

                    // Read the track metadata in the background.
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata metadata) {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetFileDescriptor afd = null;
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            String folder = playlist.folder;
                            // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ?
                                folder + "/" + file : file;
                            afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog is closed from the handler with an error toast.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio65618.this,
                                            getString(R.string.get_track_info_error),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are not assets go to the HTML info task with their URI.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, as after a restart with nothing saved, the progress dialog
                // is closed with a failure toast and the error is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio65618.this,
                                getString(R.string.get_track_info_failed),
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }

                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * True for any non-null URL other than the last one recorded as bad; with nothing recorded
     * yet, every non-null URL counts as new.
     */
    private boolean isNewBadHtml(String serverUrl) {
        return (serverUrl != null) && !serverUrl.equals(lastBadHtml);
    }

    /**
     * Pins or removes the share item, keeps or removes the refresh item, and ends with the base
     * class's common menu items. refreshItem is captured here because the spinner needs a live
     * menu item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item.
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a menu item present the spinner view is installed and the pending flag cleared; without
     * one the flag is set so onCreateOptionsMenu starts it later. Example: onCreate while the
     * manager expands sets the flag, and the first menu build shows the spinner.
     */
    private void startRefreshSpinner() {
        boolean startLater = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startLater = true;
        }
        refreshSpinning = startLater;
    }

    /**
     * Also drops any pending start, so a later menu build does not spin.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and save it
     * to the JSON file afterwards. The descriptor is placed in the manager's shared slot before
     * the service starts, and PlaylistManagerReceiver handles the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.selbedex.Radio65618.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio65618_PlaylistManager.class);

        // Hand the playlist descriptor to the playlist manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio65618/radio_playlist_246576_67301_65618";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio65618_PlaylistManager.setSharedPlaylist(builder.build());
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio65618_track_files);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio65618_track_titles);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio65618_track_descriptions);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio65618_track_types);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio65618_playlist.json");
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Spinner starts after the request and stops on EXPANDED or an expansion error.
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a sound request is pending, it continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    ensureWritePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves list scroll and playback state each time the screen leaves the foreground;
     * refreshAdapter reads the scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Preferences file under a fixed name, separate from the activity-private file that
     * savePlaybackState and refreshAdapter use; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.selbedex.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * No starting order is fixed, so this returns the list's order, else the service's, else
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder getDefaultPlaylistMode() {
        Playlist.PlayOrder mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            mode = Playlist.PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, or 0 when no row is fully visible, together with
     * the playlist's playback state and current index. commit writes synchronously, so the values
     * are on disk before onPause returns.
     */
    private void savePlaybackState() {
        // Save the adapter position of the first completely visible track.
        if (layoutManager != null) {
            int firstPosition =
                layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only an expandable playlist is refreshed: an EXPANDED status asks for expansion again and a
     * SAVED status reloads the file if it is at most a day old; other statuses leave the playlist
     * alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Radio65618_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes what onCreate reads back. The pending item is written only when present, so its key
     * is absent when nothing is being fetched.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the information used to display the track info dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while dialog 2 is showing; otherwise TrackInfoScrollY
        // is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the player mode, binds the audio service with a START intent and binds the cache
     * service, then registers the three receivers. The closing updateNowPlaying does nothing until
     * the service connection has arrived.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.selbedex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service.
        if (!cacheBound) {
            // The bind result is kept; if binding fails, cacheBound stays false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when null, so a repeated onStart without onStop registers
        // nothing twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbedex.broadcast.STATE_CHANGED");
            filter.addAction("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbedex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbedex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbedex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbedex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selbedex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selbedex.Radio65618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selbedex.Radio65618.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Creates the adapter on first use and otherwise hands it the new playlist, scrolls to the row
     * saved by savePlaybackState, then handles a pending auto play once both playlist and service
     * exist. Example: AutoPlayTrack 2 with a stopped service plays track 2; with the service
     * paused on this playlist nothing plays, and either way the request is cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65618));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Restore playlist scroll position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastPosition);
            }
        }

        // Without a service the requests stay pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceIsPlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !serviceIsPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and, when the audio
     * service is bound, with its playing track. It runs in the background and reports whether
     * anything changed, so onPostExecute redraws rows only then. The activity field must be set
     * before execute.
     */
    private class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        Radio65618 activity;

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Without storage every cached file is treated as missing; without network, queued
                // downloads are not started.
                final boolean keepCached = NetworkState.isStorageAvailable();
                final boolean autoDownload = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean serviceIsPlayingPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared with
                    // each row instead of the service's current item.
                    AudioItem servicePlayingItem =
                        serviceIsPlayingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackIsPlayingService =
                                item.isSameAs(servicePlayingItem) ;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A row flagged cached whose file is gone loses the flag; a
                                // DOWNLOADED row not flagged cached gains the flag when its file
                                // exists, or drops back to NONE when it does not.
                                if (cacheItem.cached) {
                                    boolean available = keepCached &&
                                        activity.isCachedFileOnDevice(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = keepCached &&
                                            activity.isCachedFileOnDevice(cacheItem.fileName);
                                        if (available) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Read from the cache item fetched above, before any setState call
                                // in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while the network is available,
                                // and only for downloadable, non-live tracks. A PLAYING or STREAMING state left on a track
                                // the service is not playing becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!serviceIsPlayingPlaylist || !trackIsPlayingService) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the state of the track the service is playing.
                            if (serviceIsPlayingPlaylist && trackIsPlayingService) {
                                // A playing track becomes STREAMING or PLAYING, a paused one
                                // PAUSED, and any other service state leaves the entry as it is.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    newState = null;
                                }
                                if (newState != null) {
                                    activity.cacheService.setState(uri, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play states are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean available = keepCached &&
                                        activity.isCachedFileOnDevice(cacheItem.fileName);
                                    if (!available) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = keepCached &&
                                            activity.isCachedFileOnDevice(cacheItem.fileName);
                                        if (available) {
                                            activity.cacheService.setCached(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, as after onStop, leaves the rows alone.
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers and forgets the title and seek bar views so
     * they are looked up again later. Stopping the spinner also clears any pending start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Radio65618_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection (bindRequested) is undone too. bindRequested is
        // reset together with serviceBound, so onStart binds again next time.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not yet connected.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels a running track info fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play, pause and stop go to the service as start intents. Previous and next go to the service
     * only when it plays this playlist; otherwise they move this playlist's current index and
     * redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override //android.view.View.OnClickListener
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The audio service is shared between all audio activities,
                // so set its playlist explicitly.
                audioService.setPlaylist(playlist);
                // Same player type value this screen sends as PLAYER_TYPE in its intents.
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent, or 0 when there is no playlist.
                intent.putExtra("com.selbedex.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getString(R.string.Radio65618_activity_title);
                Analytics.logEvent("Radio", "Play", "Radio65618");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio65618.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio65618.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current order comes from getDefaultPlaylistMode, which yields SEQUENTIAL with
            // neither playlist nor service, so a tap then turns shuffle on.
            if (getDefaultPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(
                    Playlist.PlayOrder.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(
                    Playlist.PlayOrder.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // No playlist counts as OFF, so the tap moves to ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF:
                String message = getString(R.string.repeating_current_song);
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                break;
            case ONE_TRACK:
                message = getString(R.string.repeating_all_songs);
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                break;
            case ALL_TRACKS:
                message = getString(R.string.repeat_is_off);
                setRepeatMode(Playlist.RepeatMode.OFF, message);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present, adds the URI for web
     * links, falls back to the URI when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", artist "Band", year "1999" give "Song (Band,
     * 1999)".
     */
    private String getTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }
                description = title;
                if (item.isWebLink()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // With no title, a non-empty URI becomes the description; otherwise it stays empty
                // before wrapping.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Repeat and shuffle entries set the mode without a toast; the shuffle entries still pass the
     * item on to the base class because handled stays false. Refresh saves the list position and
     * asks for expansion. Share builds text from the service's now playing text, else from the
     * playlist's current track, else from the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setPlaylistMode(
                    Playlist.PlayOrder.SEQUENTIAL,
                    null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setPlaylistMode(
                    Playlist.PlayOrder.SHUFFLE,
                    null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Radio65618_activity_title);
                Analytics.logEvent("Radio", "Refresh", "Radio65618");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                handled = true;

                String description = "";
                // The service is the source only when it has a track, and a now playing text equal
                // to no_track is not used.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        description = getTrackDescription(playlist.getCurrent());
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                        AppConfig.getStationName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            }
            default:
                break;
        }

        // Items not handled here, the shuffle items among them, are offered to the base class.
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The group id encodes the action and the item id carries the track position, which
     * onContextItemSelected reads back. Group 6 is track info; 1 to 4 are ringtone, notification,
     * alarm and share, each added only when its flag allows, the ringtone also only on a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                int id = position;
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, id, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (isPhoneAvailable()) {
                        menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Item id -1 goes straight to the base class. Groups 1 to 3 use the group number as request
     * code, which later picks the sound type in ensureWritePermission and
     * onRequestPermissionsResult, and each passes the write-settings check first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        int id = item.getItemId();

        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureWritePermission(3, id);
                    }
                    else {
                        requestWriteSettings(3, id);
                    }

                    return true;
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String description = getTrackDescription(selectedItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                    AppConfig.getStationName(this, stationId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(Radio65618.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio65618.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // The item must be stored before showDialog(3) because onPrepareDialog reads it to
            // start the fetch.
            case 6: {
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads a non-live track and plays it when done: a PendingIntent to the audio
            // service's PLAY action carries the track index, playlist id and a further
            // PendingIntent that reloads the saved playlist. Each PendingIntent gets its own
            // request code from IdGenerator, since PendingIntents differing only in extras are
            // otherwise treated as the same.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {

                        // Queue the download and play it after loading.
                        int requestCode = IdGenerator.next();
                        Playlist callingPlaylist = playlist;
                        String trackTitle = selectedItem.title;
                        final boolean autoPlay = true;
                        Intent playIntent = new Intent("com.selbedex.audio.action.PLAY", null, Radio65618.this, AudioService.class);
                        playIntent.putExtra("com.selbedex.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
                        if (callingPlaylist != null) {
                            playIntent.putExtra("com.selbedex.extra.PLAYLIST_ID", callingPlaylist.id);
                        }
                        playIntent.putExtra("com.selbedex.extra.PLAYLIST_MANAGER_PREFIX", Radio65618_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.selbedex.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio65618_PlaylistManager.createLoadIntent(
                            Radio65618.this, "Radio65618_playlist.json");
                        int loadRequestCode = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                            Radio65618.this, loadRequestCode, loadIntent, 0);
                        playIntent.putExtra("com.selbedex.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent startPending;
                        startPending = PendingIntent.getService(Radio65618.this, requestCode, playIntent, 0);

                        if (startPending != null) {
                            // With the cache service bound the download starts by direct call;
                            // otherwise the same request goes as a DOWNLOAD start intent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, autoPlay, startPending);
                            } else {
                                Intent cacheIntent =
                                    new Intent("com.selbedex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.selbedex.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.selbedex.extra.AUTOPLAY", autoPlay);
                                cacheIntent.putExtra("com.selbedex.extra.AUTOPLAY_INTENT", startPending);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Radio65618_activity_title);
                            Analytics.logEvent("Radio", "Play", "Radio65618");
                        } else {
                            Toast.makeText(Radio65618.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without auto play, by direct call or by start intent, for
            // downloadable non-live tracks only.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.selbedex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selbedex.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.selbedex.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getString(R.string.Radio65618_activity_title);
                Analytics.logEvent("Radio", "Play", "Radio65618");
                return true;
            case 16:
                if (audioService != null) {
                    boolean validTrack = false;
                    if (playlist != null) {
                        if (playlist.hasSameTracks(audioService.getPlaylist())) {
                            // Pause and stop act only when this screen's playlist is the service's
                            // and the position is its current track.
                            if (playlist.isCurrentIndex(id)) {
                                validTrack = true;
                            }
                        }
                    }
                    if (validTrack) {
                        audioService.playerType = 3;
                        // Auto play is turned off before the pause request, as in every path here
                        // that drives the service.
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio65618.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:
                if (audioService != null) {
                    boolean validTrack = false;
                    if (playlist != null) {
                        if (playlist.hasSameTracks(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(id)) {
                                validTrack = true;
                            }
                        }
                    }
                    if (validTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio65618.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // Resetting the current track of this playlist also resets the service; for any other
            // track only the saved progress is zeroed, and only while the cache service is bound.
            // Rows redraw when something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(id), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemKey(id), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.selbedex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.selbedex.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
            // Groups 1 to 4 and 6 that leave the switch through break still report the item as
            // handled.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The shared playlist is set before the service starts, so the SAVE request finds it.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.selbedex.Radio65618.PlaylistManager.action.SAVE",
                        null, this, Radio65618_PlaylistManager.class);
        serviceIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio65618_playlist.json");
        Radio65618_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Compares track lists, not objects, so a service holding an equal copy counts as playing this
     * playlist.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.hasSameTracks(audioService.getPlaylist());
    }

    /**
     * Sets the order on this playlist and on the service's playlist, which may be the same object,
     * stores the name under PLAYLIST_MODE, and shows a toast only when a message is given; the
     * menu entries pass null.
     */
    private void setPlaylistMode(Playlist.PlayOrder mode, String message) {
        if (playlist != null) {
            playlist.playOrder = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through its setter, while order was set on the playlist field
     * directly.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the current index first, then checks through the adapter that the position holds an
     * item; a missing adapter or item stops here without contacting the service. The play intent
     * carries the index, and titleView is cleared so updateNowPlaying writes the new title.
     */
    private void playTrack(int id) {
        boolean validTrack = false;

        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item =
            (adapter != null) ?
                adapter.getItem(id) : null;
        if (item != null) {
            validTrack = true;
        }

        if (validTrack) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio65618.this, audioService.getClass());
                intent.putExtra("com.selbedex.extra.TRACK_INDEX", id);
                startService(intent);
                titleView = null;
                // Without a binding it binds again with the play intent; otherwise the labels are
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = null;
        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * One listener serves both buttons and tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener yesNoListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Stores the sound request (1 ringtone, 2 notification, 3 alarm) and the track position so
     * they survive the trip to the settings screen. pendingTrackPosition holds the track position
     * here. Declining or cancelling drops both.
     */
    private void requestWriteSettings(final int requestCodeToResume, final int trackPosition) {
        pendingRequestCode = requestCodeToResume;
        pendingTrackPosition = trackPosition;

        DialogInterface.OnClickListener yesNoListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Manage write settings permission.
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The result returns to onActivityResult under code 50.
                        intent.setData(Uri.parse("package:com.selbedex"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
            };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, yesNoListener, cancelListener);
    }

    /**
     * Before Android M the check is skipped and true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Records the request, then: without storage permission it shows a rationale dialog or asks
     * directly, both under the request code so onRequestPermissionsResult can finish; with
     * permission it sets the sound at once and clears the pending values. Example: code 2 and
     * position 5 set track 5 as the notification sound.
     */
    private void ensureWritePermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener yesNoListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read when the button is pressed, so it
                                    // must still hold the code recorded above.
                                    ActivityCompat.requestPermissions(Radio65618.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackPosition = -1;
                        }
                    };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, yesNoListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackPosition carries the track position saved by ensureWritePermission. Both
        // pending values are cleared whatever the outcome, including for codes handled by the
        // superclass.
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as refused.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Pause shows only when asked for and the service plays this playlist; play shows otherwise.
     * Example: a service playing another screen's playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause &= isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is written only when titleView is
     * null, which is after onStop or playTrack cleared it, and a playing service starts the
     * progress loop.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isServicePlayingPlaylist()) {
            int position;
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getCurrentPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeView != null)) {
                    // Starts the once-a-second progress loop, in place of one already running; it
                    // ends by itself when playback stops.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((manager != null) &&
            (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * On connection the service reference comes from the binder, the labels and blinking are
     * refreshed, and the playlists are reconciled. An empty service gets this screen's playlist;
     * one with the same tracks replaces the screen's playlist so both share one object.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if ((audioService != null) && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameTracks(servicePlaylist)) {
                    // Use the playlist state held by the service.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshAdapter, a track plays only if the service is stopped, or paused on
                // a different playlist. Both paths clear the pending flags, so each request starts
                // a track once at most.
                boolean idle = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.hasSameTracks(audioService.getPlaylist()));
                // Auto play runs here when the service connects after refreshAdapter found no
                // service.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag changes; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Sets the cache file name and merges this screen's cache file into it, then starts the sync
     * task; the task reads cacheService, so it starts only after the reference is set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio65618_cache.dat");

            // Bring the rows' cache states in line with the files on disk.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Radio65618.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * statusText is stored even when the view is missing, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The label is looked up once and kept; onStop does not clear it.
     */
    private void setCurrentTime(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * -1 takes the foreground colour from the toolbar theme, keeping the previous colour when no
     * theme is found; any other value is used as is. The secondary toolbar colour is then derived,
     * and the buttons and labels are tinted with the text colour.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        toolbarColor = textColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 as primary leaves the controls' background unchanged; the accent is passed on, where -1
     * again means the theme colour.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            controlColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlColor);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position<0) {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Radio65618_activity_title);
        Analytics.logEvent("Radio", "Play", "Radio65618");
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
}
