/*
 * Shows one radio station's track list and drives playback through a bound AudioService, while a
 * second bound AudioCacheService keeps per-track download and cache state. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by the
 * Radio34387_PlaylistManager service, whose results return as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves, cancels, unbinds and unregisters them, so code that touches the services must allow for
 * null references. Playback events from the service reach AudioServiceReceiver, which keeps the
 * title, time, seek bar, play/pause buttons and paused blinking in step. Track info is fetched by
 * background tasks started when the progress dialog is prepared, and they return through
 * showTrackInfo.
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
 * Activity for the radio screen; it handles the toolbar control clicks itself and is passed to
 * AudioListAdapter as both the row-tap and row-context-menu listener.
 */
public class Radio34387
        extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener,
        AudioListAdapter.OnTrackMenuListener {
    /**
     * Station id used to name the station in share text when no track text is available; -1 until
     * onCreate reads it from AppConfig, and it is read only once per instance.
     */
    int stationId = -1;

    private static boolean enabledFlag = true;
    /**
     * Static helper shared by all instances of this activity; isActivityEnabled asks it with the
     * key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under STATE_STATUS_TEXT and compared with the no_track string to decide whether a stop
     * should blank the title.
     */
    private String statusText;
    /**
     * Set at the start of onCreate; onStart and onStop use it to register and unregister the
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Request codes for the storage permission; onRequestPermissionsResult maps each back to a
     * RingtoneManager type, and requestSoundPermission maps them the same way when permission is
     * already held.
     */
    private static final int PERMISSIONS_REQUEST_GET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_GET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_GET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the permission request codes above.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Which sound type and which track a permission flow is for while its dialogs or system
     * screens are open; -1 means none. Both are set together before any prompt and reset together
     * on every outcome, because the answers arrive in later callbacks.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart; STREAM is only the value before the first
     * start.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    // Used for toast messages (to allow overwriting)
    private Toast toast = null;

    /**
     * Background pass started each time the cache service connects, and cancelled and cleared in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Colors
    private int primaryColor = 0xDFFFFFFF;    // theme-based color (foreground)
    /**
     * Derived from primaryColor in applyThemeColor, using the toolbar theme when one is set.
     */
    private int secondaryColor = 0xDFFFFFFF;  // theme-based color (foreground)
    /**
     * Background of the controls bar, replaced only when applyColors gets a value other than -1.
     */
    private int controlsBackgroundColor;      // custom color (background)

    /**
     * serviceBound becomes true on connection; serviceBinding is true from the bindService call
     * until onStop. onStart tests both so a second start before the connection arrives does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connection; it is not cleared by onStop or a disconnect, only by onDestroy, so a
     * restarted activity can still use the old reference before the new bind connects.
     */
    private AudioService audioService;

    /**
     * Set from the return value of bindService, meaning the bind request was accepted, not that
     * the connection has arrived; audioCacheService stays null until then.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which sound and share entries the track context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share item in the options menu is shown as an action with an icon; when false
     * it is removed from the menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Found lazily by setCurrentTime; progressUpdater also posts its next run on this view when
     * there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack null it so the next call looks it up
     * again, and updateNowPlaying only writes the service's title while it is null.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * May be absent from the inflated controls layout, so code that moves the position branches on
     * null and still updates the time text.
     */
    private SeekBar seekBar;
    /**
     * Flipped by each blinker tick; it decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkVisible = false;             // blink state of the current time
    /**
     * Created with the activity, so its posts run on the thread that built the activity; used to
     * run dialog work from the track info callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;          // display rotation at creation

    /**
     * The {@link android.support.v7.widget.RecyclerView} used to display the contents of the playlist.
     */
    protected RecyclerView recyclerView;
    /**
     * The {@link RecyclerView.LayoutManager} to be used with the {@link RecyclerView}.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null exactly while registered: onStart creates and registers each when null, and onStop
     * unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's playlist; on connection it may be swapped for the service's own instance when
     * both hold the same tracks, so both then share one object.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi cacheApi;

    // Intent extra keys
    public static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Launch extra that, when true, stops a fresh launch from starting track 0 by itself.
     */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Save / restore keys
    private static final String STATE_STATUS_TEXT = "StatusText";

    // Dialog IDs
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Menu group IDs
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_VIEW_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK_LATER = 12;
    private static final int MENU_GROUP_CANCEL_TRACK_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_SONG = 14;
    private static final int MENU_GROUP_PLAY_SONG_FULL = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_PROGRESS = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;
    // Track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;       // true while dialog is being shown
    int trackInfoScrollY;           // save scroll pos on rotation

    // For getting track info
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch; cancelled by onDestroy, by cancelling the progress dialog and by
     * cancelLoadTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url compared by isNewHtml; volatile so threads other than the UI thread see the latest
     * value. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service instead of fixed resources; it gates
     * the reload in onRestart and the save in onStop and is saved across recreation.
     */
    private boolean playlistExpandable;

    // Play the first track once the playlist is ready (fresh start only).
    private boolean autoPlayPending;

    /**
     * Set when the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh item of the options menu, kept only when needRefreshAction; while it is null,
     * refresh animation requests are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    // Start the refresh animation once the refresh menu item exists.
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Track index from the launch intent still waiting to be played; -1 once played or when
     * absent. The service connection and updateAdapter both consume it.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it shows; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();  // call superclass

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_GET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSIONS_REQUEST_GET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSIONS_REQUEST_GET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Radio34387_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);    // load up to a day old
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Connection to AudioService. On connect it updates the screen, reconciles this activity's
     * playlist with the service's, and then runs the pending auto-play at most once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className, final IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates the screen from the service before any playlist reconciliation, so a track
            // already playing shows at once.
            updateNowPlaying();

            if (audioService != null) {
                // When the service is paused on this playlist, the time display starts blinking as
                // it does for a pause broadcast.
                if ((isPlaylistPlaying()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)))
                {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciliation needs both a local playlist and the service; otherwise it waits for
            // updateAdapter or a later connection.
            if (playlist == null || audioService == null) {
                return;
            }

            // See if service playlist is different (i.e., we bound to an
            // existing service later)
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service with no tracks takes this playlist without starting it.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            } else {
                // With the same tracks, the activity adopts the service's instance so the rows
                // show the service's current index and state. With different tracks nothing is
                // swapped and the service keeps its own list.
                if (playlist.hasSameTracks(currentPlaylist)) {
                    playlist = currentPlaylist;    // switch to existing version
                    audioService.playerType = 3;

                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }

                }
            }
            // An explicit track index from the launching intent wins over the pending start of
            // track 0. Both are cleared so a later rebind does not start playback again.
            // updateAdapter consumes the same flags, and whichever runs first with both a playlist
            // and a service acts, under the same rule: only a service that is idle, or paused on
            // other tracks, is started.
            boolean idle = audioService.isStopped()
                    || (audioService.isPaused() && !playlist.hasSameTracks(audioService.getPlaylist()));
            // Example: a service paused on another station gives idle true, so the launch track is
            // started; a service playing this or any other list gives idle false, and the flags
            // are still cleared.
            if (autoPlayTrackIndex >= 0) {
                if (idle) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                if (idle) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache file, merges in this
     * activity's own cache file, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                final ComponentName className, final IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // The current cache file is set before mergeAndDelete is called with the file name of
            // this activity.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio34387_cache.dat");

            // Bring the rows' cache states in line with the files on disk.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Receives AudioService broadcasts and updates the title, time, seek bar, buttons and
     * blinking. Every broadcast is dropped while the service holds tracks other than this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Ignore broadcasts about other playlists
                return;
            }

            if ("com.selbedex.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString =
                        intent.getStringExtra("com.selbedex.extra.STATE");

                // valueOf needs the extra to be the exact name of a PlaybackState constant; an
                // unknown name throws IllegalArgumentException and a missing one
                // NullPointerException.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: the title comes from the service, pause is shown, blinking stops
                    // with the time left visible, and the position goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it is null or already the no_track
                        // text; for example "Listening to X" becomes "", while no_track stays.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Leave already-set status text alone
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: refreshes the title and position, shows pause, and ends any blink
                    // with the time visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: shows play and starts blinking the time; the Preparing, Stopped and
                    // Playing cases stop it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so each row's play-state marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selbedex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.selbedex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.selbedex.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.selbedex.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If stopped, leave existing no-track text as-is.
                    if (audioService != null
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // Leave already-set status text alone
                        } else {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.selbedex.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selbedex.broadcast.ERROR".equals(action)) {
                // The error replaces the title and statusText, so a later stop clears it like any
                // other title.
                final String msg = intent.getStringExtra("com.selbedex.extra.ERROR_MESSAGE");
                if (msg != null) {
                    // Display the error message, but leave icon as-is.
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.selbedex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.selbedex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the local
     * one, goes to the service and the adapter, and ends the refresh animation after an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the old local playlist
                // with the service's; a service with no playlist counts as having the same tracks.
                boolean sameTracks = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameTracks(playlist));

                // A loaded playlist always starts with repeat off, but keeps the play order, read
                // here from the playlist that is about to be replaced.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio34387_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // The service gets the new list first, then the adapter is updated, which may
                    // start a pending auto-play, and then the list is saved again.
                    syncServicePlaylist(playlist);

                    updateAdapter();
                    savePlaylist();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // Like the service connection, a paused service on this playlist starts the
                    // blinking time again after a reload.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If load failed (e.g., not yet saved), fall back to expand
                // the list.
                expandPlaylist();
            } else if ("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save here because the expand request asks the
                // manager to save after expanding; the animation stops even when no playlist came
                // back.
                boolean sameTracks = (audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameTracks(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlaylistMode();
                Playlist newPlaylist = Radio34387_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.selbedex.Radio34387.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs the refresh animation stopped. valueOf throws on a
                // status name that is not a PlaylistStatus constant.
                String statusString =
                        intent.getStringExtra("com.selbedex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            // Nothing to do at this point
                            break;
                        case ERROR_SAVING:
                            // Nothing to do at this point
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent(
                    "com.selbedex.audio.action.START",
                    null, this, AudioService.class);
            // The same player type value this activity assigns to audioService.playerType
            // everywhere else.
            intent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to audio cache service
        if (!cacheServiceBound) {
            // The flag takes the bind result at once, so onStop unbinds even when the connection
            // has not arrived yet.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Service receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selbedex.broadcast.STATE_CHANGED");
            filter.addAction("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selbedex.broadcast.POSITION_CHANGED");
            filter.addAction("com.selbedex.broadcast.TRACK_CHANGED");
            filter.addAction("com.selbedex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set ringtone receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selbedex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selbedex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Playlist manager receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selbedex.Radio34387.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selbedex.Radio34387.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until a service reference exists and holds this playlist's tracks.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving avoids starting a second save on top of
        // the first.
        if (playlistExpandable && !Radio34387_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the cache service is unbound, and its result is then
        // ignored by onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed bind and one still waiting for its connection are undone. Receivers are
        // unregistered and nulled so that onStart registers each of them exactly once.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release references so that we don't leak activity
        // context.
        trackTitleView = null;
        // The seek bar is looked up again by the Stopped handler; progressUpdater falls back to
        // the time view while it is null.
        seekBar = null;

        // Also clears any deferred start request, so a later menu creation does not start the
        // animation.
        stopRefreshAnimation();
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the uri for web
     * links; with no title it falls back to the uri. Example: title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String fullText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                fullText = title;
                if (item.isWebLink()) {
                    if (fullText.length() > 0) {
                        fullText += " ";
                    }
                    fullText += item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    fullText = item.uri;
                }
            }
        }
        // getString wraps even an empty text in listening_to, so the result comes from that format
        // in every case.
        return getString(R.string.listening_to, fullText);
    }

    /**
     * Asks the manager service to load the saved playlist file when it is no older than
     * maxAgeInMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent(
                "com.selbedex.Radio34387.PlaylistManager.action.LOAD", null,
                this, Radio34387_PlaylistManager.class);
        intent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME",
                "Radio34387_playlist.json");
        intent.putExtra("com.selbedex.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * Click handler for toolbar ImageButton controls.
     * @param view the view that was clicked.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        // Play hands this playlist to the service and starts its current index, or 0 when there is
        // no playlist.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.selbedex.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.logEvent("Radio", "Play", "Radio34387");
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // While the service plays this playlist, prev goes to the service; otherwise only the
            // local cursor moves back and the rows are redrawn, with a toast if there is no
            // playlist.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(
                        audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            // Same split as prev: the service advances while it plays this playlist, otherwise the
            // local cursor advances as a manual step.
            if (isPlaylistPlaying()) {
                final Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, reading the current order through
            // getPlaylistMode.
            if (getPlaylistMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        Analytics.logEvent("Radio", "Play", "Radio34387");
    }

    @Override
    protected final void applyColors(final int backgroundColor, final int foregroundColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_VIEW_TRACK_INFO, index, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasCellularPhone()) {
            menu.add(MENU_GROUP_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Radio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Radio34387_activity_title);
    }

    @Override
    protected final boolean isActivityEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setActivityContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter or gives it the new playlist, scrolls to the saved row, then runs the
     * pending auto-play when a service is known.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio34387));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by saveListPosition; 0 when nothing was saved yet.
            int itemIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Without a playlist or service the auto-play flags stay set, so the service connection
        // can act on them later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Same rule as on connection: only a stopped service, or one paused on other tracks, is
        // started. Example: paused on this same list means sameTracks is true and nothing starts.
        if (autoPlayTrackIndex >= 0) {
            boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused()
                    && !sameTracks)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        }
        else if (autoPlayPending) {
            boolean sameTracks = playlist.hasSameTracks(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !sameTracks)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    // Get app-wide preferences
    private SharedPreferences getAppPreferences() {
        // Preference file for the repeat and play order settings written by setRepeatMode and
        // setPlaylistMode.
        return getSharedPreferences("com.selbedex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the order from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlaylistMode() {
        Playlist.PlayOrder playOrder = null;

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;  // use default
            }
        }
        return playOrder;
    }

    /**
     * Save the current list position, play state, and track index for restore.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", itemIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int group = item.getGroupId();
        switch (group) {
            case MENU_GROUP_RINGTONE:
                // The sound flows check the write-settings right first; with it, the storage
                // permission step runs at once, without it the write-settings prompt runs and
                // onActivityResult continues the flow.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSIONS_REQUEST_GET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_GET_RINGTONE, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSIONS_REQUEST_GET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_GET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(PERMISSIONS_REQUEST_GET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_GET_ALARM_SOUND, index);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    // Shares the built now-playing text for the chosen track; a playlist without
                    // that item or no playlist gives a toast and no share.
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            String fullText = buildNowPlayingText(playlistItem);
                            if (fullText.length() == 0) {
                                fullText = getString(R.string.listening_to,
                                        AppConfig.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, fullText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case MENU_GROUP_VIEW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // The track info is fetched when the progress dialog is prepared.
                        gettingTrackInfoItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_TRACK_NOW:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Only downloadable, non-live tracks are fetched; the play intent is sent once
                    // the download can be played.
                    if (playlistItem != null && playlistItem.isDownloadable()
                            && !playlistItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator so it does
                        // not match an earlier one with the same intent.
                        int requestCode = IdGenerator.next();
                        Playlist autoplayPlaylist = playlist;
                        String title = playlistItem.title;

                        final Intent intent = new Intent("com.selbedex.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.selbedex.extra.TRACK_INDEX", index);
                        intent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
                        if (autoplayPlaylist != null) {
                            intent.putExtra("com.selbedex.extra.PLAYLIST_ID",
                                    autoplayPlaylist.id);
                        }
                        intent.putExtra("com.selbedex.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio34387_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.selbedex.extra.TITLE", title);
                        }
                        // A load PendingIntent for the saved playlist file goes with the play
                        // intent, together with the playlist id and the manager's action prefix.
                        Intent loadIntent = Radio34387_PlaylistManager.createLoadIntent(this,
                                "Radio34387_playlist.json");
                        intent.putExtra("com.selbedex.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                intent, 0);
                        // With no PendingIntent a toast appears and no download starts.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service gets the download directly; otherwise the download
                        // is started through an intent to the cache service with the same uri and
                        // auto-play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    playlistItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.selbedex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.selbedex.extra.FROM_URI", playlistItem.uri);
                            downloadIntent.putExtra("com.selbedex.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.selbedex.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }

                        Analytics.logEvent("Radio", "Play", "Radio34387");
                    }
                }
                return true;
            // Queues a download without auto-play, under the same downloadable and non-live rule.
            case MENU_GROUP_DOWNLOAD_TRACK_LATER:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isDownloadable()
                            && !playlistItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.selbedex.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selbedex.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.selbedex.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_TRACK_DOWNLOAD:
                // Cancelling goes only through a bound cache service; without one the entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;
            // Both play groups start the chosen track the same way.
            case MENU_GROUP_PLAY_SONG_FULL:
            case MENU_GROUP_PLAY_SONG:
                playTrack(index);

                Analytics.logEvent("Radio", "Play", "Radio34387");
                return true;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service plays these tracks and the chosen row
                // is the current one; other rows do nothing.
                if (audioService != null
                        && playlist != null && playlist.hasSameTracks(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_STOP:
                if (audioService != null
                        && playlist != null && playlist.hasSameTracks(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_GROUP_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean playerStateChanged = false;
                    // For the service's current track the player is reset and the stored progress
                    // zeroed; for any other track only the stored progress is zeroed, which needs
                    // the cache service. Rows are redrawn only when something changed.
                    if (playlist.hasSameTracks(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        playerStateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        playerStateChanged = true;
                    }

                    if (playerStateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_GROUP_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent goes to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(playlistItem.uri);
                        } else {
                            Intent intent = new Intent("com.selbedex.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.selbedex.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The manager reads the playlist from its static holder, so it is set before the service
     * starts; the PLAYLIST_SAVED broadcast that follows is not acted on here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.selbedex.Radio34387.PlaylistManager.action.SAVE", null,
                this, Radio34387_PlaylistManager.class);
        intent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME",
                "Radio34387_playlist.json");
        Radio34387_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Use getApplicationContext since we expect the call to last
        // past the end of this activity.
        Intent intent = new Intent(
                "com.selbedex.Radio34387.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio34387_PlaylistManager.class);

        // Seeds the manager with an empty playlist carrying the same key, order, repeat mode and
        // id as the one onCreate builds from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio34387/radio_playlist_246576_67301_34387";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio34387_PlaylistManager.setPlaylist(builder.build());

        // Resource array ids are passed instead of contents; the manager reads the arrays and the
        // expanded result comes back as PLAYLIST_EXPANDED.
        intent.putExtra("com.selbedex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio34387_track_files);
        intent.putExtra("com.selbedex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio34387_track_titles);
        intent.putExtra("com.selbedex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio34387_track_descriptions);
        intent.putExtra("com.selbedex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio34387_track_types);

        intent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME",
                "Radio34387_playlist.json");
        intent.putExtra("com.selbedex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation starts now if the menu item exists, or once onCreateOptionsMenu runs.
        startRefreshAnimation();
    }

    // Hand a freshly loaded playlist to the service, keeping the service's
    // current track and playback state when it plays the same tracks.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds the same instance as the local playlist, only the
                // playback state is copied below.
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.hasSameTracks(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it points at the item the service is
                    // playing; otherwise the item is searched in the new list, first as an item,
                    // then by uri. Example: index 3 while the service plays the track at 5 of the
                    // new list gives 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when the service's playlist has the same tracks as the local one, whether or not it is
     * playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.hasSameTracks(audioService.getPlaylist()));
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to the service and the local playlist and stores it; a toast appears
        // only for non-empty text, and the options menu passes null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setPlaylistMode(Playlist.PlayOrder playlistPlayOrder, String msg) {
        // Writes the order into the local playlist and into the service's playlist object, then
        // stores it; a toast appears only for non-empty text.
        if (playlist != null) {
            playlist.playOrder = playlistPlayOrder;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = playlistPlayOrder;
        }

        final SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistPlayOrder.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both buttons and tells them apart by the button id it gets;
        // cancelling by back or outside touch goes to cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void requestSoundPermission(int permissionRequest, int index) {
        // The pending fields are set first because the rationale dialog and the permission result
        // read them later.
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio34387.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequest);
            }
        } else {
            // Permission already held: the sound is set at once and the pending fields cleared.
            switch (permissionRequest) {
                case PERMISSIONS_REQUEST_GET_RINGTONE:
                    setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_GET_NOTIFICATION_SOUND:
                    setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_GET_ALARM_SOUND:
                    setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int permissionRequest, int index) {
        pendingPermissionRequest = permissionRequest;
        pendingTrackIndex = index;

        // On OK the system write-settings screen opens for the package in the uri, and
        // onActivityResult picks up the return; cancel or back clears the pending fields.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.selbedex"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Below Android M no special right is needed, so this is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE hides the
        // ringtone option.
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // False for a missing cache service or an empty name; otherwise checks that the service's
        // path for the name exists on disk. The cache pass calls it off the UI thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the time and buttons from the service, and the title when the view must be looked
     * up again, but only while the service holds this playlist's tracks.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlaylistPlaying()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is rewritten only after the view reference was dropped by onStop or
            // playTrack; otherwise broadcasts keep it current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 shows as 0:00.
            if (seekPosition != -1) {
                setCurrentTime(TimeFormatter.format(seekPosition));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                // Starts the 1000 ms progress loop that progressUpdater keeps alive while playing,
                // in place of one already running.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            setCurrentTime("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this playlist, play
        // otherwise.
        boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the local cursor, then starts the track through the service when the adapter has an
     * item at that index; without an adapter item or a service only the cursor moves.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;

        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.selbedex.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so updateNowPlaying writes the new track's title.
            trackTitleView = null;

            // If the service is not bound, the play intent is also used to bind, and the
            // connection then updates the screen; otherwise the screen updates at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Sets the selected track as ringtone, notification or alarm sound.
     * @param index index of track in playlist
     * @param type {@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION},
     * or {@link RingtoneManager#TYPE_ALARM}
     */
    private void setSoundFromTrack(final int index, final int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not live, ringtone
        // needs telephony. Each failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams can't be used.
        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // No ringtone on devices without telephony.
        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist folder and the sound type; its answer
        // comes as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selbedex.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * @param type {@link RingtoneManager#TYPE_RINGTONE},
     *             {@link RingtoneManager#TYPE_NOTIFICATION},
     *             or {@link RingtoneManager#TYPE_ALARM}
     * @return the display name of the sound type
     */
    private String getSoundTypeName(final int type) {
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException;
        // the callers in this class pass only those three.
        int nameResId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private void showToast(final String text) {
        // Empty or null text is ignored; one Toast is created with empty text on first use, and
        // each later call sets new text and shows it again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /** Updates the position display every second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Posts its next run one second later only while the service is playing, so a pause or
            // stop ends the loop. Without a seek bar it posts on the time view, with one on the
            // seek bar.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    // A position of -1 is given to the seek bar as it is while the time text shows
                    // 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    private void setTrackTitle(final String text) {
        // statusText is updated even when the view cannot be found, so the text is still saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Blinks the current time while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time and flips the flag, so two ticks make one blink;
            // ticks do nothing while the time view is unknown.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;   // flip
            }
        }
    });

    // Set theme-dependent foreground colors.
    private void applyThemeColor(int primaryThemeColor) {
        // -1 means take the toolbar theme's foreground color; if no toolbar theme is set, the
        // previous primary color stays.
        if (primaryThemeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryThemeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = primaryThemeColor;
            }
        } else {
            // new value
            primaryColor = primaryThemeColor;
        }
        // Secondary starts equal to primary and is replaced by the theme's secondary color when a
        // toolbar theme exists.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Icons
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Text
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void refreshAds() {
        // Reloads ads into the content ad layout after the base class refresh.
        super.refreshAds();
        AdLoader.load(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Removing the action view ends the animation; the deferred request is cleared either
            // way.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Radio34387_activity_title);

        // The controls stub is replaced by the radio_controls layout; an inflated id of NO_ID lets
        // the inflated view keep its own id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop music.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is read once and kept for this instance.
        if (stationId == -1) {
            stationId = AppConfig.getStationId(this);
        }

        // True when track info is being shown or fetched after a restart.
        boolean restoringTrackInfo;

        // Save / Restore state.
        if (savedInstanceState != null) {
            // A fetch still pending when the state was saved counts as restoring track info too.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the intent has no track extra.
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification =
                    intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play of track 0 is armed only on a fresh launch not opened from the notification; a
        // rotation gives a saved state and so false.
        autoPlayPending = (savedInstanceState == null
                && !fromNotification);

        // When the manager is idle: an expandable playlist is loaded from the saved file, up to a
        // day old, or with age 0 while track info is shown or restored; a fixed playlist is built
        // from resources at once.
        if (!Radio34387_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio34387_track_types,
                    R.array.Radio34387_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS   // load up to a day old
                        : 0L);        // force refresh
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio34387/radio_playlist_246576_67301_34387";
                builder = builder.withResources(this, R.array.Radio34387_track_files,
                        R.array.Radio34387_track_titles, R.array.Radio34387_track_descriptions,
                        R.array.Radio34387_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playOrder = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // updateAdapter usually runs before the service connects, so the auto-play flags
                // stay pending for the connection.
                builder.id = getClass().getName();  // used to synchronize playback from service.
                playlist = builder.build();
                updateAdapter();

            }
        } else {
            // The running manager will broadcast its result; a fresh launch only recomputes the
            // flags, and an expansion in progress gets the refresh animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio34387_track_types, R.array.Radio34387_track_files);
            }
            if (Radio34387_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to use the toolbar theme's colors.
        applyThemeColor(-1);    // init
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateCommonOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The row position is saved before re-expanding so updateAdapter returns to it
                // when the new list arrives.
                saveListPosition();
                expandPlaylist();

                Analytics.logEvent("Radio", "Refresh", "Radio34387");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Stopped: the text comes from the playlist's current track. Playing: the
                // service's title unless it is no_track, plus the uri for web links. Otherwise the
                // station name is used, as in "Listening to" followed by the station.
                String fullText = "";

                if (audioService == null || !audioService.hasTrack()) {
                    // stopped
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        fullText = buildNowPlayingText(playlist.getCurrent());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        fullText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem streamerItem = audioService.getCurrentItem();
                    if (streamerItem != null && streamerItem.isWebLink()) {
                        if (fullText.length() > 0) {
                            fullText += " ";
                        }
                        fullText += streamerItem.uri;
                    }
                }
                if (fullText.length() == 0) {
                    fullText = getString(R.string.listening_to,
                            AppConfig.getStationName(this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, fullText);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks whether the url differs from the last one that returned
     * an invalid html response.
     *
     * @param url the address of the requested url
     * @return false for a null url or the last bad url
     */
    boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int button) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);

                gettingTrackInfoDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Acts only while a task exists; removeDialog drops the managed
                                // progress dialog so a fresh one is built next time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    // The user cancelled the operation.
                                    gettingTrackInfoItem = null;

                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return gettingTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {   // Track Info panel
            // Filling is skipped when the dialog is not marked as showing.
            if (!showingTrackInfo) {
                return;
            }
            if (trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each section, artist, album, year, listener text and description, shows heading,
                // divider and text only when its text is non-empty; an empty artist hides all
                // three.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore scroll position once the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A missing item posts an error toast and logs the error without starting a fetch; the
            // progress dialog is left as it is.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
                Analytics.logEvent("Radio",
                        "Show Track Info", "Error (AudioItem null)");
            }
            else {
                // For a live item, a url other than lastBadHtml is fetched by HtmlTrackInfoLoader;
                // the last bad url skips the fetch and shows the info with empty listener stats.
                if (item.type.isLive()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(
                                new TrackLoadListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    // A non-live asset is read through a file descriptor; any other item is
                    // fetched by HtmlTrackInfoTask from its uri.
                    gettingTrackInfoItem = item;
                    MetadataCallback taskListener = new MetadataLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
                        trackInfoTask = assetTask;
                        try {
                            String audioFileName = item.uri;
                            String audioFolder = playlist.folder;
                            // The asset path joins folder and file name; for example folder
                            // "audio" and uri "a.mp3" give "audio/a.mp3", and an empty or null
                            // folder gives "a.mp3".
                            String assetPath = audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + audioFileName
                                    : audioFileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(
                                taskListener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    /**
     * Stops a running track info fetch and forgets its item.
     */
    void cancelLoadTrackInfo() {
        // Also works when no task is running; both fields end null either way.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * New track info starts at the top of the dialog.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is filled from the track info fields in onPrepareDialog; nothing to do before.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Clears the fetch state on the calling thread, then on the handler's thread closes the
     * progress dialog, builds the dialog text from the item and listener stats, and shows the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String listenerInfo = "";
                    // The stats are compared with ListenerStats.empty() by reference, not by
                    // equals.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A stream title is added below the item title after two line separators,
                        // as in "Station", a blank line, then "Song".
                        if (listenerStats.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + listenerStats.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Listener text has one line each for online or offline status, current
                        // and unique listeners, peak, maximum and bitrate.
                        listenerInfo = getString(listenerStats.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners,
                                        listenerStats.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        listenerStats.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        listenerStats.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        listenerStats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = listenerInfo;
                    // Artist, album and year are cleared so the dialog hides those sections; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // The label depends on whether the item's url still differs from lastBadHtml
                    // at this moment.
                    Analytics.logEvent("Radio",
                            "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Brings the cache entries of the playlist in line with the files on disk
    // and the current playback state.
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // Storage and network availability are read once per run.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.hasSameTracks(audioService.getPlaylist());
                    // When the service holds other tracks, each track is compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is marked uncached; a DOWNLOADED entry not yet
                                // marked cached becomes cached if its file exists, or goes back to
                                // NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network, a QUEUED entry for a downloadable non-live track
                                // is queued again.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        audioCacheService.queueDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; a stopped service leaves its entry unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only files are reconciled; entries already
                    // consistent are skipped by continue, so changed stays false for them.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setCached(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed as a Boolean for the untyped AsyncTask and unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed entries, so a run
            // cancelled by onStop leaves the list alone.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
