/*
 * Runs a radio station's track screen. It shows the playlist in a RecyclerView, drives a bound
 * playback service and a bound audio cache service, and keeps its controls in step with their
 * local broadcasts. onCreate builds the playlist from resource arrays, or asks the playlist
 * manager service to load or expand it, and PlaylistManagerReceiver handles the answer. onStart
 * binds both services and registers the receivers, and onStop undoes each. When the player
 * connects, the screen adopts the service's list if it holds the same tracks, or hands its own
 * over, and may then auto-start a track.
 */
package com.selbedex;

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
 * Implements the click, row and row-menu callbacks itself, so the adapter built in
 * refreshTrackList gets this activity for row taps and row context menus. Most methods read
 * audioService and playlist, and either may be null at any moment: the service until its
 * connection arrives, the playlist until it is built or loaded.
 */
public class Radio87142 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackMenuListener {
  private static boolean firstLaunch = true;
  /**
   * Static, so one helper is shared by every instance of this screen; isActivityEnabled asks it
   * with the key "none".
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  private int listBackgroundColor;

  /**
   * -1 means not yet looked up; onCreate fills it from AppConfig, and both share actions turn it
   * into the station name for their fallback text.
   */
  int stationId = -1;
  private AudioService audioService;
  /**
   * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
   * bindRequested is set as soon as bindService is called, so onStart and playTrack do not bind a
   * second time while a connection is still pending.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * True only for a fresh launch that was not opened from the notification. Whichever of
   * onServiceConnected or refreshTrackList first runs with both a playlist and a service consumes
   * it, then clears it.
   */
  private boolean autoPlayPending;
  /**
   * Holds the result of bindService, so true means the bind was accepted, not that cacheConnection
   * has connected; audioCacheService is what gets set on connection.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView timeCurrentView;
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private boolean retainingInstance;
  private View trackInfoView;
  TrackInfoTask trackInfoLoadTask;
  /**
   * The row whose info is being fetched. It is set before showDialog(3), restored from instance
   * state, and cleared when the load finishes or is cancelled.
   */
  AudioItem pendingTrackItem;
  private AudioCacheApi cacheApi;
  /**
   * Compared with a stream URL by isNewBadHtml; volatile, so a value written on another thread is
   * seen here. It travels through the instance state under "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Vertical scroll of the description in the info dialog, saved across recreation and reapplied
   * by onPrepareDialog; showTrackInfo and refreshTrackInfoViews reset it to 0.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the info dialog (id 2) is up. Its OK button and cancel clear it, and onCreate uses
   * it to choose a max age of 0 for the playlist load.
   */
  boolean showingTrackInfo;
  private CacheSyncTask cacheSyncTask;
  private Playlist playlist;
  /**
   * The pending action (1 ringtone, 2 notification, 3 alarm) and the row it targets, kept across
   * the permission dialogs and the settings screen; -1 means nothing is pending. Each way out of
   * those flows resets both to -1.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;
  private PlayerMode playerMode = PlayerMode.STREAM;
  private Toast toast = null;
  private String statusText;
  /**
   * Replaced by applyThemeColor, which onCreate calls with -1 so that the toolbar theme supplies
   * the colour.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareInMenu = true;

  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted to it, such as the dialog
   * work in showTrackInfo and the info fallbacks, run there even when they are posted from load
   * callbacks.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager broadcastManager;

  private int displayRotation = -1;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It takes priority
   * over autoPlayPending and starts that track instead of track 0.
   */
  private int pendingAutoPlayTrack = -1;

  /**
   * Defines callbacks for service binding, passed to bindService()
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder is cast to LocalBinder, so this connection works only with an in-process
      // service. audioService can still come out null, and the checks below allow for that.
      audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
      serviceBound = true;

      updateNowPlaying();
      // Restores the blinking time display for a player that is paused on this list, as a Paused
      // broadcast would have done.
      if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (null != blinkTimer) {
          blinkTimer.start();
        }
      }
      // When the service already holds a non-empty list with the same tracks, the activity adopts
      // the service's object, so the current index and state are shared and the adapter redraws
      // from it. A service list with other tracks is left untouched. With no list or an empty one,
      // the service is given this one. Both adopting and handing over set playerType 3 and turn
      // service autoplay off.
      if (null != playlist && null != audioService) {
        Playlist oldPlaylist = audioService.getPlaylist();
        if (null != oldPlaylist && oldPlaylist.size() != 0) {
          if (playlist.hasSameTracks(oldPlaylist)) {
            playlist = oldPlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (null != adapter) adapter.setPlaylist(oldPlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the launching intent wins over the default start at track 0. Both
        // flags are cleared so playback is started at most once. As in refreshTrackList, only a
        // service that is stopped, or paused on another list, is started.
        boolean idle = audioService.isStopped() ||
          (audioService.isPaused() && !playlist.hasSameTracks(audioService.getPlaylist()));
        if (pendingAutoPlayTrack >= 0) {
          if (idle) playTrack(pendingAutoPlayTrack);
          pendingAutoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          if (idle) playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
      // null.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // Uses the same LocalBinder cast as the player. The current cache file is set before
      // mergeAndDelete is called, and the sync task starts only after both calls.
      audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio87142_cache.dat");
      // The rows' cache state is brought in line with the stored files and the player.
      cacheSyncTask = new CacheSyncTask();
      // The task reads playlist, audioService and audioCacheService through this field, so the
      // field must be set before execute.
      cacheSyncTask.activity = Radio87142.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheApi = null;
    }
  };

  // Toggles the time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each tick flips the time view between shown and hidden; blinkVisible holds the state the
      // next tick applies. The Preparing, Stopped and Playing broadcasts stop the timer and force
      // the view visible again.
      if (null != timeCurrentView) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar & time indicator once a second while playing
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (null != audioService) {
        if (null != seekBar) {
          // getCurrentPosition gives -1 when there is no position. The bar is then set to -1 as
          // well, and the time reads 0:00.
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          // The loop reposts itself only while the service is playing, so a pause or stop ends it;
          // updateNowPlaying starts it again.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);  // update in 1 second
          }
        } else {
          // Without a seek bar, the delay is posted on the time view; setTimeText, called just
          // above, looks that view up if it is not yet held.
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);  // update in 1 second
          }
        }
      }
    }
  };

  /**
   * Asks the playlist manager service to load the saved JSON list if it is no older than
   * maxAgeMillis. The answer arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED. Callers pass one day, or 0 from onCreate while track info is showing or
   * being fetched.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent = new Intent("com.selbedex.Radio87142.PlaylistManager.action.LOAD", null, this, Radio87142_PlaylistManager.class);
    loadIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio87142_playlist.json");
    loadIntent.putExtra("com.selbedex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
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
  protected final boolean isActivityEnabled() {
    return activityHelper.isEnabled(this, "none");
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected final void setActivityContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * statusText is stored even when the view cannot be found, so onSaveInstanceState keeps the
   * text. The view is looked up lazily because onStop and playTrack drop the cached reference.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (null == titleView) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (null != titleView) {
      titleView.setText(text);
    }
  }

  private void setTimeText(String text) {
    if (null == timeCurrentView) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (null != timeCurrentView) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Reuses a single Toast, so rapid toggles replace its text instead of queuing several toasts; a
   * null or empty message shows nothing.
   */
  private void showToast(String message) {
    if (null != message && message.length() > 0) {
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A colour of -1 asks for the toolbar theme's foreground colour; if no theme resource is found,
   * primaryColor keeps its previous value. secondaryColor is derived from primaryColor when the
   * theme exists and equals it otherwise. Only primaryColor is applied: play, pause and stop are
   * tinted with SRC_IN, and the title and time take it as their text colour. Example:
   * applyColors(c, -1) arrives here with -1 and tints with the theme colour.
   */
  private void applyThemeColor(int color) {
    if (-1 == color) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (0 != themeResId) {
        color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeResId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (0 != themeResId) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The pause button shows only while playing and while the service is on this playlist; every
   * other case shows play. A service playing another screen's list therefore leaves this screen
   * offering play.
   */
  private void updatePlayButtons(boolean playing) {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Receives playback broadcasts from the audio service
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.selbedex.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.selbedex.extra.STATE");
        intent.getIntExtra("com.selbedex.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws for a missing or unknown name, so the sender must put a
        // PlaybackState name in the STATE extra.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
        RecyclerView.Adapter adapter;
        switch (newState) {
          // A new track is starting: the title comes from the service, the pause button shows,
          // blinking stops, and progress is reset to 0 before any position arrives.
          case Preparing:
            if (null != audioService) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            if (null != blinkTimer && null != timeCurrentView) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            if (null == seekBar) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (null != seekBar) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayButtons(false);
            if (null != blinkTimer && null != timeCurrentView) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            // The title is cleared on stop unless it already reads no_track, so that message stays
            // visible.
            if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayButtons(true);
            if (null != blinkTimer && null != timeCurrentView) {
              blinkTimer.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayButtons(false);
            if (null != blinkTimer) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Each state change redraws all rows, so the current row's indicator follows the player.
        adapter = recyclerView.getAdapter();
        if (null != adapter) adapter.notifyDataSetChanged();
      } else if ("com.selbedex.broadcast.POSITION_CHANGED".equals(action)) {
        // The SEEK_POSITION extra, 0 when absent, moves the bar when there is one and updates the
        // time text in both branches.
        if (null != seekBar) {
          int position = intent.getIntExtra("com.selbedex.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.selbedex.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.selbedex.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. Otherwise, while the service is stopped, a shown title
        // other than no_track is replaced by an empty one, which matches the Stopped handling
        // above.
        if (null == text || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.selbedex.broadcast.TRACK_CHANGED".equals(action)) {
        // Not used
      } else if ("com.selbedex.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.selbedex.extra.ERROR_MESSAGE");
        // A null message leaves the title unchanged.
        if (null != message) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.selbedex.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.selbedex.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED swap in the new list and keep the
   * old list's repeat mode and play order. NOT_LOADED starts an expansion from resources, and an
   * expansion error stops the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when a service is bound and it has no list
        // or holds the same tracks as the old list. Example: with the service on this screen's old
        // list, hasSameTracks is true, so wasPlaying is true and the service is moved to the new
        // list below.
        boolean wasPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().hasSameTracks(Radio87142.this.playlist));
        // Read from the old list before the swap, so the user's choices survive a reload.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        final Playlist loadedPlaylist = Radio87142_PlaylistManager.getLastPlaylist();
        if (null != loadedPlaylist) {
          Radio87142.this.playlist = loadedPlaylist;
          Radio87142.this.playlist.repeatMode = repeatMode;
          Radio87142.this.playlist.playOrder = playOrder;
          // syncServicePlaylist copies the service's current index and state into the new list
          // before refreshTrackList draws it and possibly starts autoplay.
          syncServicePlaylist(Radio87142.this.playlist);
          refreshTrackList();
          // The loaded list is written back through the manager. EXPANDED does not save here,
          // because the expand request already asks the manager to save.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(Radio87142.this.playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (null != audioService && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (null != blinkTimer) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so it is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().hasSameTracks(Radio87142.this.playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlayOrder playOrder = getPlayOrder();
        final Playlist expandedPlaylist = Radio87142_PlaylistManager.getLastPlaylist();
        if (null != expandedPlaylist) {
          Radio87142.this.playlist = expandedPlaylist;
          Radio87142.this.playlist.repeatMode = repeatMode;
          Radio87142.this.playlist.playOrder = playOrder;
          syncServicePlaylist(Radio87142.this.playlist);
          refreshTrackList();
          if (wasPlaying) {
            audioService.setPlaylist(Radio87142.this.playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager returned no list, so the spinner does not keep turning.
        stopRefreshSpinner();
      } else if ("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No UI response needed
      } else if ("com.selbedex.Radio87142.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.selbedex.PlaylistManager.extra.STATUS");
        if (null != statusString) {
          // As with the state name above, an unknown STATUS string makes valueOf throw.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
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

  /**
   * Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (null != audioService && null != newPlaylist) {
      final Playlist oldPlaylist = audioService.getPlaylist();
      if (null != oldPlaylist) {
        Playlist.prepare();
        // The service's list is compared with this.playlist, which both callers have already set
        // to newPlaylist. When isSame is false but the tracks match, the index is carried over:
        // the old index if its item matches the service's current item, otherwise the current
        // item's position in the new list, found by item and then by URI. Example: old index -1
        // and the current item's URI at row 2 of the new list give index 2. A service list with
        // other tracks returns early and is kept.
        if (!oldPlaylist.isSame(playlist)) {
          if (!oldPlaylist.hasSameTracks(newPlaylist)) {
            return;
          }
          int index = oldPlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (null != currentItem) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1, or one outside the list, leaves the new list's current index as it
          // was.
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // The service's playback state is copied into every list that reaches this line, so the
        // rows show the player's state.
        newPlaylist.playbackState = audioService.getState();
      }
      // Also reached when the service had no list, in which case the new list is handed over
      // directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  public final void onTrackSelected(int trackIndex) {
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getEventName();
    getString(R.string.Radio87142_activity_title);
    Analytics.logEvent("Radio", "Play", "Radio87142");
  }

  @Override
  protected final void applyColors(int color, int secondaryColor) {
    if (color != -1) {
      listBackgroundColor = color;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(listBackgroundColor);
      }
    }
    applyThemeColor(secondaryColor);
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
    if (null == playlist || !playlist.isValidIndex(trackNumber)) {
      return;
    }
    final AudioItem item = playlist.getItem(trackNumber);
    if (null != item) {
      menu.setHeaderTitle(item.title);
      menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasCellularService()) {
      menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Formats a row for the listening_to string. The title comes first, followed by whichever of
   * album, artist and year are present, joined with commas in brackets; web links also get their
   * URI. Example: title Song, no album, artist Ann and year 1999 give "Song (Ann, 1999)". Without
   * a title the URI is used, and with neither, the format receives an empty string.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (null != item) {
      String title = item.title;
      String url = item.uri;
      if (null != title && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasYear = null != year && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) title += ", " + artist;
            if (hasYear) title += ", " + year;
          } else if (hasArtist) {
            title += artist;
            if (hasYear) title += ", " + year;
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        if (item.isWebLink()) {
          if (title.length() > 0) title += " ";
          title += url;
        }
        text = title;
      } else {
        if (null != url && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  // Menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11-19 cache and playback actions
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index set in onCreateTrackContextMenu; -1 means the item came
    // from elsewhere, so it goes to the superclass.
    int trackNumber = item.getItemId();
    if (trackNumber == -1) { // no index was supplied
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {
      case 6:
        if (null != playlist) {
          final AudioItem audioItem = playlist.getItem(trackNumber);
          if (null != audioItem) {
            audioItem.type.isLive();
            // The item is staged before showDialog(3), because onPrepareDialog for that id reads
            // pendingTrackItem to pick a loader.
            pendingTrackItem = audioItem;
            showDialog(3);
          }
        }
        break;
      case 1:
        if (ringtoneEnabled) {
          // Sound actions need write-settings access first. requestWriteSettingsPermission ends in
          // onActivityResult, which continues with the storage step, and the storage step calls
          // setAsSound.
          if (canWriteSettings()) {
            requestStoragePermission(1, trackNumber);
          } else {
            requestWriteSettingsPermission(1, trackNumber);
          }
          return true;
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(2, trackNumber);
          } else {
            requestWriteSettingsPermission(2, trackNumber);
          }
          return true;
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermission(3, trackNumber);
          } else {
            requestWriteSettingsPermission(3, trackNumber);
          }
          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          int errorMessageId = 0;
          if (null != playlist) {
            final AudioItem audioItem = playlist.getItem(trackNumber);
            if (null != audioItem) {
              String shareText = buildListeningText(audioItem);
              if (0 == shareText.length()) {
                shareText = getString(R.string.listening_to, AppConfig.getStationName(this, stationId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              errorMessageId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorMessageId = R.string.error_no_playlist;
          }
          if (null != shareIntent) {
            startActivity(shareIntent);
          } else {
            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
          }
          return true;
        }
        break;
      case 11:
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(trackNumber);
          if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Download then play. Two separate IdGenerator codes keep the PendingIntents apart,
            // because PendingIntent.getService with flags 0 returns an existing one, with its old
            // extras, for an equal intent and code. The play intent names the track, player type,
            // list id and manager prefix, and it carries a PendingIntent for the playlist load.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.selbedex.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.selbedex.extra.TRACK_INDEX", trackNumber);
            playIntent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
            if (null != currentPlaylist) {
              playIntent.putExtra("com.selbedex.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.selbedex.extra.PLAYLIST_MANAGER_PREFIX", Radio87142_PlaylistManager.getActionPrefix());
            if (null != title && !title.isEmpty()) {
              playIntent.putExtra("com.selbedex.extra.TITLE", title);
            }
            Intent loadIntent = Radio87142_PlaylistManager.createLoadIntent(this, "Radio87142_playlist.json");
            playIntent.putExtra("com.selbedex.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // getService can return null; in that case nothing is downloaded.
            if (null == autoplayIntent) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent that starts the service.
            if (null != audioCacheService) {
              audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.selbedex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.selbedex.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.selbedex.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.selbedex.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            getEventName();
            getString(R.string.Radio87142_activity_title);
            Analytics.logEvent("Radio", "Play", "Radio87142");
            return true;
          }
        }
        break;
      case 12:
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(trackNumber);
          if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLive()) {
            // Queues the download without autoplay. Live items and items that cannot be downloaded
            // fall through to break.
            if (null != audioCacheService) {
              audioCacheService.queueDownload(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.selbedex.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.selbedex.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.selbedex.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        break;
      case 13:
        // Cancelling needs the bound cache service; there is no intent fallback.
        if (null != playlist && null != audioCacheService) {
          AudioItem audioItem = playlist.getItem(trackNumber);
          if (null != audioItem) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(trackNumber);
        getEventName();
        getString(R.string.Radio87142_activity_title);
        Analytics.logEvent("Radio", "Play", "Radio87142");
        return true;
      case 16:
        // Pause and stop act only on the track the service is playing from this list; other rows
        // fall through.
        if (null != audioService && null != playlist && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 17:
        if (null != audioService && null != playlist && playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        break;
      case 18:
        if (null != audioService && null != playlist) {
          boolean changed = false;
          // On the service's current track, the player is reset and the saved progress is set to
          // 0; on other rows only the progress is cleared, which needs the cache service. The rows
          // are redrawn when either happened.
          if (playlist.hasSameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (null != audioCacheService) {
              audioCacheService.setProgress(playlist.getItemKey(trackNumber), 0);
            }
            changed = true;
          } else if (null != audioCacheService) {
            audioCacheService.setProgress(playlist.getItemKey(trackNumber), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (null != playlist) {
          AudioItem audioItem = playlist.getItem(trackNumber);
          if (null != audioItem) {
            if (null != audioCacheService) {
              audioCacheService.deleteCached(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.selbedex.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.selbedex.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Cases that end with break still report the item as handled.
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // text and scroll views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the wait dialog stops the loader and removes the dialog, so the next
            // showDialog(3) builds a new one.
            if (null != trackInfoLoadTask) {
              trackInfoLoadTask.cancel(true);
              trackInfoLoadTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        return pd;
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * Maps a RingtoneManager type to its label for toasts; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  /**
   * The action and row are recorded first, because the answer may arrive later in
   * onRequestPermissionsResult, which uses the request code (the action, 1 to 3) to pick the sound
   * type. If the permission is already held, the action runs at once and the pending pair is
   * cleared.
   */
  private void requestStoragePermission(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingPermissionTrack = trackIndex;

    // Check if the storage permission is already available.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Storage permission has not been granted.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Reads the field at click time; it still holds the request recorded above
                  // unless a cancel has cleared it.
                  ActivityCompat.requestPermissions(Radio87142.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingPermissionRequest = -1;
                  pendingPermissionTrack = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
            }
          }
        );
      } else {
        // Storage permission has not been granted yet. Request it directly.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
      }
    } else {
      // Storage permission has already been granted
      switch (permissionRequest) {
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  // Check whether this app has android write settings permission.
  private boolean canWriteSettings() {
    // Before Android 6.0 there is no separate write-settings grant to check, so the method returns
    // true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
    pendingPermissionRequest = permissionRequest;
    pendingPermissionTrack = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // Opens the system screen with this package's write-settings toggle. The result
              // comes to onActivityResult with request code 50, which checks canWriteSettings
              // again.
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.selbedex"));
              startActivityForResult(intent, 50);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPermissionTrack = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
      }
    );
  }

  /**
   * The same listener serves both buttons and tells them apart by its which argument; dismissing
   * the dialog with back goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * Checks run in order: external storage mounted, a valid row, not a live stream, and a phone
   * radio for ringtones. Each failure shows a toast. A passing item is sent to SetRingtoneService
   * with the playlist folder and the type. An invalid position, such as -1, gives the
   * could-not-get-item toast.
   */
  private void setAsSound(int position, final int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (null != playlist) {
      final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (null != item) {
        if (item.type.isLive()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.selbedex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.selbedex.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * The list's mode, OFF without a list; loaded playlists get this value.
   */
  private Playlist.RepeatMode getRepeatMode() {
    return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (null != shareItem) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (null != shareItem) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateCommonOptionsMenu(inflater, menu);
  }

  /**
   * With the menu item present, the spinner shows now and the deferred flag is cleared; without
   * it, the flag is set so that onCreateOptionsMenu starts the spinner later. The flag is saved as
   * StartProgressWhenActionReady across recreation.
   */
  private void startRefreshSpinner() {
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void stopRefreshSpinner() {
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    refreshSpinning = false;
  }

  /**
   * The manager receives an empty list to fill through setLastPlaylist, so that call must come
   * before startService: it sets the key, automatic source, current play order, repeat OFF, and
   * this class name as id. The resource array ids name the track data, and saving to the JSON file
   * follows the expansion. The answer is PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.selbedex.Radio87142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87142_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.key = "Radio87142/radio_playlist_246576_67301_87142";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio87142_PlaylistManager.setLastPlaylist(builder.build());
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87142_track_files);
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87142_track_titles);
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87142_track_descriptions);
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87142_track_types);
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio87142_playlist.json");
    expandIntent.putExtra("com.selbedex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshSpinner();
  }

  /**
   * The list reaches the manager through setLastPlaylist rather than through the intent, so it is
   * stored before the service starts.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.selbedex.Radio87142.PlaylistManager.action.SAVE", null, this, Radio87142_PlaylistManager.class);
    saveIntent.putExtra("com.selbedex.PlaylistManager.extra.FILENAME", "Radio87142_playlist.json");
    Radio87142_PlaylistManager.setLastPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Creates the adapter on first use and otherwise swaps its list, then scrolls to the row stored
   * by savePlaybackPosition. If a service is bound, pending autoplay runs here; without one the
   * flags stay set for onServiceConnected, so whichever of the list and the connection comes last
   * starts playback.
   */
  private void refreshTrackList() {
    if (null == recyclerView) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87142);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (null != adapter) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (null != preferences) {
      // listIndex is 0 when nothing has been saved yet.
      int listIndex = preferences.getInt("listIndex", 0);
      if (null != layoutManager) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (null != playlist && null != audioService) {
      // A track index from the launch intent wins over the default track 0, and both flags are
      // cleared afterwards.
      if (pendingAutoPlayTrack >= 0) {
        boolean isSameList = playlist.hasSameTracks(audioService.getPlaylist());
        // Start the requested track unless the service is already paused on this playlist
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSameList)) {
          playTrack(pendingAutoPlayTrack);
        }
        pendingAutoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isSameList = playlist.hasSameTracks(audioService.getPlaylist());
        if (audioService.isStopped() ||
          (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      } else {
        // Nothing is pending, so the method returns without touching the flags.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Marks the index as current, then takes the item from the adapter, so nothing plays without an
   * adapter, an item at that index and a service. The list is handed to the service, and a play
   * intent carries the index. Setting titleView to null makes the next updateNowPlaying set the
   * title. Binding with the play intent covers a service that was not yet bound.
   */
  private void playTrack(int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }
    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (null != adapter) item = adapter.getItem(index);
    if (null != item) {
      if (null != audioService) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("com.selbedex.extra.TRACK_INDEX", index);
        startService(startIntent);
        titleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updateNowPlaying();
        }
      }
    }
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible), plus the list's playback
   * state and current index, in this activity's own preferences; commit writes synchronously.
   * refreshTrackList reads listIndex back.
   */
  private void savePlaybackPosition() {
    if (null == layoutManager) {
      return;
    }
    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1) {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putInt("listIndex", position);
        if (null != playlist) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * A preferences file opened by name, unlike the per-activity getPreferences; the repeat mode and
   * play order are stored here.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.selbedex.AudioActivity", MODE_PRIVATE);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (null == view) {
      return;
    }
    switch (view.getId()) {
      case R.id.play:
        if (null != audioService) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = null == playlist ? 0 : playlist.getCurrentIndex();
          startIntent.putExtra("com.selbedex.extra.TRACK_INDEX", trackIndex);
          startIntent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
          startService(startIntent);
          getEventName();
          getString(R.string.Radio87142_activity_title);
          Analytics.logEvent("Radio", "Play", "Radio87142");
        }
        break;
      case R.id.pause:
        if (null != audioService) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.stop:
        if (null != audioService) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (null != playlist) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) adapter.notifyDataSetChanged();  // update the display
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (null != playlist) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) adapter.notifyDataSetChanged();  // update the display
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.indicator_shuffle:
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
        // state.
        if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
          setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      case R.id.indicator_repeat:
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        switch (getRepeatMode()) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerMode = PodcastPreferences.getPlayerMode(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent startIntent = new Intent("com.selbedex.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.selbedex.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The result of bindService is stored, so a refused bind leaves cacheBound false and the
      // next onStart tries again.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (null == audioServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.selbedex.broadcast.STATE_CHANGED");
      filter.addAction("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.selbedex.broadcast.POSITION_CHANGED");
      filter.addAction("com.selbedex.broadcast.TRACK_CHANGED");
      filter.addAction("com.selbedex.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (null == ringtoneReceiver) {
      IntentFilter filter = new IntentFilter("com.selbedex.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.selbedex.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (null != ringtoneReceiver) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (null == playlistReceiver) {
      IntentFilter filter = new IntentFilter("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.selbedex.Radio87142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.selbedex.Radio87142.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (null != playlistReceiver) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Refreshes the controls from a service bound earlier; with none bound yet, it returns at
    // once.
    updateNowPlaying();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio87142_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (null != cacheSyncTask) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds a bind that is connected or still waiting for its connection (bindRequested).
    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (null != audioServiceReceiver) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != ringtoneReceiver) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (null != playlistReceiver) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    titleView = null;
    seekBar = null;
    stopRefreshSpinner();
  }

  @Override
  protected void onDestroy() {
    // A running info load is cancelled, and its item dropped, before the activity goes.
    if (null != trackInfoLoadTask) {
      trackInfoLoadTask.cancel(true);
      trackInfoLoadTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * With no TelephonyManager the device counts as having service; otherwise PHONE_TYPE_NONE means
   * no phone radio, which hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasCellularService() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (null == telephonyManager) {
      return true;
    }
    return TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType();
  }

  /**
   * Called on start and when the playlist may have changed
   */
  private void updateNowPlaying() {
    if (null == audioService || !isPlayingThisPlaylist()) {
      return;
    }
    if (audioService.hasTrack()) {
      // The title is pulled from the service only when the view reference has been dropped by
      // onStop or playTrack, or was never looked up.
      if (null == titleView) {
        setTrackTitle(audioService.getNowPlayingText());
      }
      int pos = audioService.getCurrentPosition();
      setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
      if (audioService.isPlaying() && null != timeCurrentView) {
        // Starts the once-a-second progress loop, in place of one already running; progressUpdater
        // keeps it going while playing.
        timeCurrentView.removeCallbacks(progressUpdater);
        timeCurrentView.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);  // update in 1 second
      }
    } else {
      setTimeText("0:00");
    }
    updatePlayButtons(audioService.isPlaying());
  }

  /**
   * Takes this list's order, then the service's order, then SEQUENTIAL.
   */
  private Playlist.PlayOrder getPlayOrder() {
    final Playlist.PlayOrder defaultOrder = null;
    if (null != defaultOrder) {
      return defaultOrder;
    } else if (null != playlist) {
      return playlist.playOrder;
    } else if (null != audioService) {
      return audioService.getPlayOrder();
    } else
      return Playlist.PlayOrder.SEQUENTIAL;
  }

  @Override
  protected final String getActivityTitle() {
    return getString(R.string.Radio87142_activity_title);
  }

  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Radio87142_activity_title);
    ViewStub lowerLayout = (ViewStub)findViewById(R.id.music_controls);
    if (lowerLayout != null) {
      lowerLayout.setLayoutResource(R.layout.radio_controls);
      lowerLayout.setInflatedId(View.NO_ID);
      View view = lowerLayout.inflate();
      if (null == view) {
        lowerLayout.setVisibility(View.GONE);
      }
    }
    playButton = (ImageButton) findViewById(R.id.play);
    if (null != playButton) playButton.setOnClickListener(this);
    pauseButton = (ImageButton) findViewById(R.id.pause);
    if (null != pauseButton) pauseButton.setOnClickListener(this);
    stopButton = (ImageButton) findViewById(R.id.stop);
    if (null != stopButton) stopButton.setOnClickListener(this);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (-1 == stationId) {
      stationId = AppConfig.getStationId(this);
    }
    boolean gettingTrackInfo = false;
    // Restores the info dialog text, the status line and the menu flags. A staged info item means
    // a load was interrupted, and that also counts as getting track info.
    if (null != savedState) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedState.getString("LastBad7Html");
      pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
      if (null != pendingTrackItem) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
      statusText = savedState.getString("StatusText");
      if (null != statusText) {
        setTrackTitle(statusText);
      }
      // A restored refreshSpinning lets onCreateOptionsMenu resume the spinner.
      refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (null != intent) {
      pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Only a fresh launch that did not come from the notification autoplays; recreation and a
    // return from the notification leave the service as it is.
    autoPlayPending = null == savedState && !fromNotification;

    // If the manager is not already loading, an expandable list is loaded from the saved JSON (max
    // age one day, or 0 while track info is showing or being fetched); otherwise the list is built
    // straight from the resource arrays and shown. While the manager is loading, the screen waits
    // for its broadcast and works out expandability only on a fresh launch, because recreation
    // restores it.
    if (!Radio87142_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio87142_track_types, R.array.Radio87142_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio87142/radio_playlist_246576_67301_87142";
        Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio87142_track_files, R.array.Radio87142_track_titles, R.array.Radio87142_track_descriptions, R.array.Radio87142_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.playOrder = getPlayOrder();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();
        playlist = resourceBuilder.build();
        refreshTrackList();
      }
    } else {
      if (null == savedState) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio87142_track_types, R.array.Radio87142_track_files);
      }
      if (Radio87142_PlaylistManager.isExpanding(this)) {
        // An expansion still running in the manager shows the spinner, deferred until the menu
        // exists.
        startRefreshSpinner();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (null != display) {
      displayRotation = display.getRotation();
    }
    applyThemeColor(-1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The scroll position is saved first, so refreshTrackList can return to it once the expanded
      // list arrives.
      case R.id.refresh:
        savePlaybackPosition();
        expandPlaylist();
        getEventName();
        getString(R.string.Radio87142_activity_title);
        Analytics.logEvent("Radio", "Refresh", "Radio87142");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.share:
        // Prefers the service's now-playing text (ignoring no_track) plus the URI of a web link;
        // with no service track, the list's current item; with neither, the station name.
        String shareText = "";
        if (null != audioService && audioService.hasTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (null != trackTitle && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (null != currentItem && currentItem.isWebLink()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentItem.uri;
          }
        } else if (null != playlist && playlist.getCurrentIndex() != -1) {
          shareText = buildListeningText(playlist.getCurrent());
        }
        if (0 == shareText.length()) {
          shareText = getString(R.string.listening_to, AppConfig.getStationName(this, stationId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        if (null != audioService) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }

  /**
   * Applied to the service, to the list and to the REPEAT_MODE key in the named preferences. Menu
   * choices pass a null message, so they show no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (null != audioService) audioService.setRepeatMode(repeatMode);
    if (null != playlist) playlist.repeatMode = repeatMode;
    SharedPreferences preferences = getPrefs();
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service's list is updated as well; it may be this same object after onServiceConnected
   * adopted it.
   */
  private void setPlayOrder(Playlist.PlayOrder playOrder, String message) {
    if (null != playlist) playlist.playOrder = playOrder;
    Playlist servicePlaylist = null != audioService ? audioService.getPlaylist() : null;
    if (null != servicePlaylist) servicePlaylist.playOrder = playOrder;
    SharedPreferences preferences = getPrefs();
    if (null != preferences) {
      SharedPreferences.Editor editor = preferences.edit();
      if (null != editor) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Fills in the track info dialog, or starts loading track info while the wait dialog is shown
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && null != trackInfoView) {
        TextView trackInfoText;
        View lineView;
        View headingView;
        final ScrollView scrollView;
        //Update the dialog's track title text
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (null != titleText) {
          titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        //Update the dialog's track artist
        if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          if (null != headingView) headingView.setVisibility(View.VISIBLE);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          if (null != lineView) lineView.setVisibility(View.VISIBLE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (null != trackInfoText) {
            trackInfoText.setText(trackInfoArtist);
            trackInfoText.setVisibility(View.VISIBLE);
          }
        } else {
          headingView = trackInfoView.findViewById(R.id.artist_heading);
          if (null != headingView) headingView.setVisibility(View.GONE);
          lineView = trackInfoView.findViewById(R.id.artist_line);
          if (null != lineView) lineView.setVisibility(View.GONE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (null != trackInfoText) {
            trackInfoText.setVisibility(View.GONE);
          }
        }
        //Update the dialog's track album
        if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
          headingView = trackInfoView.findViewById(R.id.album_heading);
          if (null != headingView) headingView.setVisibility(View.VISIBLE);
          lineView = trackInfoView.findViewById(R.id.album_line);
          if (null != lineView) lineView.setVisibility(View.VISIBLE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (null != trackInfoText) {
            trackInfoText.setText(trackInfoAlbum);
            trackInfoText.setVisibility(View.VISIBLE);
          }
        } else {
          headingView = trackInfoView.findViewById(R.id.album_heading);
          if (null != headingView) headingView.setVisibility(View.GONE);
          lineView = trackInfoView.findViewById(R.id.album_line);
          if (null != lineView) lineView.setVisibility(View.GONE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (null != trackInfoText) {
            trackInfoText.setVisibility(View.GONE);
          }
        }
        //Update the dialog's track year
        if (null != trackInfoYear && trackInfoYear.length() > 0) {
          headingView = trackInfoView.findViewById(R.id.year_heading);
          if (null != headingView) headingView.setVisibility(View.VISIBLE);
          lineView = trackInfoView.findViewById(R.id.year_line);
          if (null != lineView) lineView.setVisibility(View.VISIBLE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (null != trackInfoText) {
            trackInfoText.setText(trackInfoYear);
            trackInfoText.setVisibility(View.VISIBLE);
          }
        } else {
          headingView = trackInfoView.findViewById(R.id.year_heading);
          if (null != headingView) headingView.setVisibility(View.GONE);
          lineView = trackInfoView.findViewById(R.id.year_line);
          if (null != lineView) lineView.setVisibility(View.GONE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (null != trackInfoText) {
            trackInfoText.setVisibility(View.GONE);
          }
        }
        //Update the dialog's shoutcast info
        if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          if (null != headingView) headingView.setVisibility(View.VISIBLE);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          if (null != lineView) lineView.setVisibility(View.VISIBLE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (null != trackInfoText) {
            trackInfoText.setText(trackInfoShoutcast);
            trackInfoText.setVisibility(View.VISIBLE);
          }
        } else {
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          if (null != headingView) headingView.setVisibility(View.GONE);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          if (null != lineView) lineView.setVisibility(View.GONE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (null != trackInfoText) {
            trackInfoText.setVisibility(View.GONE);
          }
        }
        //Update the dialog's track description
        if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
          headingView = trackInfoView.findViewById(R.id.description_heading);
          if (null != headingView) headingView.setVisibility(View.VISIBLE);
          lineView = trackInfoView.findViewById(R.id.description_line);
          if (null != lineView) lineView.setVisibility(View.VISIBLE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (null != trackInfoText) {
            trackInfoText.setText(trackInfoDescription);
            trackInfoText.setVisibility(View.VISIBLE);
            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
              // Posted so that the scroll runs after the text has been laid out; before layout the
              // view has no height to scroll.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          headingView = trackInfoView.findViewById(R.id.description_heading);
          if (null != headingView) headingView.setVisibility(View.GONE);
          lineView = trackInfoView.findViewById(R.id.description_line);
          if (null != lineView) lineView.setVisibility(View.GONE);
          trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (null != trackInfoText) {
            trackInfoText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem trackItem = pendingTrackItem;
      if (null != trackItem) {
        // For a live stream, a URL other than lastBadHtml has its status fetched by
        // HtmlTrackInfoLoader; the last bad URL goes straight to the info dialog without stats.
        if (trackItem.type.isLive()) {
          if (isNewBadHtml(trackItem.uri)) {
            pendingTrackItem = trackItem;
            // The item is stored again, so a saved instance state keeps it while the load runs.
            HtmlTrackInfoLoader loader = new HtmlTrackInfoLoader(new Radio87142_TrackLoadListener(this, trackItem));
            trackInfoLoadTask = loader;
            loader.execute(new String[]{trackItem.uri});
            // The dialog gets dismissed when the task returns its data
            return;
          }
          showTrackInfo(trackItem, ListenerStats.empty());
          return;
        }
        pendingTrackItem = trackItem;
        MetadataCallback receiver = new Radio87142_MetadataLoadCallback(this, trackItem);
        // Assets are opened under the playlist folder when one is set. Example: folder music and
        // uri a.mp3 give music/a.mp3, and an empty folder gives a.mp3.
        if (trackItem.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(receiver);
          trackInfoLoadTask = assetTask;
          try {
            String uri = trackItem.uri;
            String folder = playlist.folder;
            String path = null != folder && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            // An unopenable asset still ends in the info dialog, with the item's description
            // instead of a silent failure. The wait dialog is removed first.
            e.printStackTrace();
            trackInfoLoadTask = null;
            pendingTrackItem = null;
            if (null != handler) {
              handler.post(new Radio87142_TrackInfoFallback(this, trackItem));
            }
            return;
          }
        }
        // Any other item is fetched from its URI by HtmlTrackInfoTask.
        HtmlTrackInfoTask remoteTask = new HtmlTrackInfoTask(receiver);
        trackInfoLoadTask = remoteTask;
        remoteTask.execute(new String[]{trackItem.uri});
        // The dialog gets dismissed when the task returns its data
        return;
      }
      // No item was staged for the wait dialog (for example after a restore without one). The
      // dialog is replaced by an error toast.
      if (null != handler) {
        handler.post(new Radio87142_TrackInfoErrorToast(this));
      }
      Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  /**
   * Used by the track-info callbacks: drops the running load and its item.
   */
  void cancelLoadTrackInfo() {
    if (null != trackInfoLoadTask) trackInfoLoadTask.cancel(true);
    trackInfoLoadTask = null;
    pendingTrackItem = null;
  }

  /**
   * Freshly filled track info opens at the top.
   */
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * Nothing on this screen depends on the track-info dialog state.
   */
  void prepareTrackInfoDialog() {
  }

  /**
   * True only when a service is bound and its list holds the same tracks as this one; most control
   * updates depend on it.
   */
  private boolean isPlayingThisPlaylist() {
    return null != audioService && null != playlist && playlist.hasSameTracks(audioService.getPlaylist());
  }

  /**
   * Clears the loader state at once, then does the dialog work on the handler, so it runs on the
   * main thread even when called from a load callback. The wait dialog is removed before
   * showDialog(2), and onPrepareDialog then fills the views from the fields set here.
   */
  void showTrackInfo(final AudioItem trackItem, final ListenerStats metaData) {
    trackInfoLoadTask = null;
    pendingTrackItem = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String info;
          // The empty sentinel is compared by reference, so that null or the empty sentinel both
          // give the plain title and no stats block.
          if (null != metaData && metaData != ListenerStats.empty()) {
            String newLineChars = System.getProperty("line.separator");
            // With a stream title, the dialog title reads the item title, a blank line, then the
            // stream title; an empty stream title leaves just the item title.
            trackInfoTitle = metaData.getStreamTitle().length() <= 0 ? trackItem.title : (trackItem.title + newLineChars + newLineChars + metaData.getStreamTitle());
            StringBuilder sb = new StringBuilder();
            // A nonzero status reads as online, and zero as offline.
            sb.append(getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLineChars);
            sb.append(getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners)).append(newLineChars);
            sb.append(getString(R.string.metadata_peak_listeners, metaData.peakListeners)).append(newLineChars);
            sb.append(getString(R.string.metadata_max_listeners, metaData.maxListeners)).append(newLineChars);
            sb.append(getString(R.string.metadata_bitrate, metaData.bitrate));
            info = sb.toString();
          } else {
            trackInfoTitle = trackItem.title;
            info = "";
          }
          trackInfoShoutcast = info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          // Artist, album and year are blanked so that values from an earlier track do not show;
          // the description comes from the item.
          trackInfoDescription = trackItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(trackItem.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Null gives false; any other URL counts as new unless it equals lastBadHtml. Example: with
   * lastBadHtml null, any non-null URL gives true.
   */
  private boolean isNewBadHtml(String htmlUrl) {
    return null != htmlUrl && !htmlUrl.equals(lastBadHtml);
  }

  /**
   * False without a bound cache service or with an empty name; otherwise it checks the file at the
   * service's path for that name.
   */
  private boolean cacheFileExists(String fileName) {
    return null != audioCacheService && null != fileName && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (null != pendingTrackItem) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && null != trackInfoView) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (null != scrollView) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onPause() {
    super.onPause();
    savePlaybackPosition();
    retainingInstance = false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called while the activity is being recreated for a configuration change; onPause sets the
    // flag back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdLoader.resume();
      PlaylistStatus status = Radio87142_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the actions passed by requestStoragePermission. A grant runs the pending
    // row's sound, a denial does nothing, and the pending pair is cleared after every code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the write-settings screen. If access is now granted, the storage step follows,
    // but only when both pending values are still set; without access, they are cleared.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Brings the cache state of each playlist item in line with the stored files and the player state
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; every read of the screen's state goes through this
     * field.
     */
    Radio87142 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Nothing is checked until both a playlist and a bound cache service exist; the result then
      // says whether any row's cache data changed.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean networkAvailable = NetworkState.isAvailable();
        if (activity.audioService != null) {
          // With a service, each row is also checked against the player; currentItem is the
          // service's item only when the service is playing this list.
          boolean playingThisPlaylist = activity.playlist.hasSameTracks(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used so no item counts as current.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (activity.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A row flagged as cached loses the flag when its file is gone or storage is
                // unavailable. A row in state DOWNLOADED but not flagged gains the flag if its
                // file exists, and otherwise drops back to NONE.
                if (cacheItem.cached) {
                  if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(url, true);
                  } else {
                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued download is resumed when the network is up, for downloadable non-live
                // items. A PLAYING or STREAMING state left on a row that is not the current one
                // becomes STOPPED.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    activity.audioCacheService.queueDownload(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                  activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes the player's state: STREAMING or PLAYING while playing, and
              // PAUSED while paused. When the player is in neither state, continue leaves the row
              // and changed as they were.
              if (playingThisPlaylist && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setState(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without a service, only the cached flag and the DOWNLOADED state are reconciled; rows
          // that already agree continue without setting changed.
          int size = activity.playlist.size();
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.hasEntry(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setCached(url, true);
                  } else {
                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
