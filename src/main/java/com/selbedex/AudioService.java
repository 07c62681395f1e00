package com.selbedex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a Playlist through MediaPlayer: live streams, files from the audio cache and
 * bundled assets. Screens bind to it (LocalBinder), send it the play/pause/stop/next/prev actions
 * with startService and follow it through local broadcasts. While a track plays it runs in the
 * foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.selbedex.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selbedex.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selbedex.audio.action.STOP";
    private static final String ACTION_NEXT = "com.selbedex.audio.action.NEXT";
    private static final String ACTION_PREV = "com.selbedex.audio.action.PREV";
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, reached by the playlist managers' static hooks; null when none runs. */
    private static AudioService instance;

    /** The kind of client that last took control (3: the radio screens); echoed as PLAYER_TYPE. */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The item last prepared; kept after a stop so that a reloaded list can find it again. */
    private AudioItem currentItem;
    private String nowPlayingText = "";

    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    // A PLAY for a playlist the service does not hold (autoplay after a download, with its screen
    // gone) waits here while the playlist's manager reloads the list.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;
    private BroadcastReceiver pendingLoadReceiver;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only swaps the list; playback, its index and its state are left as they are. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false cancels a pending autoplay; every screen calls it when it takes control. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            clearPending();
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Preparing counts as playing, so the screens show the pause button while a stream buffers. */
    public boolean isPlaying() {
        return state == PlaybackState.Preparing || state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return !isStopped();
    }

    /** Whether the current track comes from the network (not from an asset or the cache). */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The track's title; the awaited track's title while a playlist reloads; "" when stopped. */
    public String getNowPlayingText() {
        if (pendingPlaylistId != null) {
            return pendingTitle;
        }
        return isStopped() ? "" : nowPlayingText;
    }

    /** Milliseconds into the track, or -1 when nothing is prepared. */
    public int getCurrentPosition() {
        return prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    /** Rewinds the current track. */
    public void reset() {
        if (prepared && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(0);
            Intent intent = newBroadcast("com.selbedex.broadcast.POSITION_CHANGED");
            intent.putExtra("com.selbedex.extra.SEEK_POSITION", 0);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Called by a playlist manager's worker thread after a LOAD. A pending autoplay for this list
     * starts now.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoPlay && loaded.id != null
                        && loaded.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingIndex;
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker thread after an EXPAND, with the list as it was before
     * expansion. That list has no tracks to play; a screen hands the expanded list over itself.
     */
    public static void onPlaylistExpanded(Playlist preExpanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra("com.selbedex.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("com.selbedex.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra("com.selbedex.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrent());
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            playlist.previous();
            startTrack(playlist.getCurrent());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        clearPending();
        unbindService(cacheConnection);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // a pause while preparing holds the track until the next PLAY
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        boolean again = playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK;
        if (again || (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))) {
            startTrack(playlist.getCurrent());
        } else {
            stop();
        }
    }

    /** Returning true keeps MediaPlayer from calling onCompletion as well. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_cannot_play, nowPlayingText));
        return true;
    }

    /** Plays the item at index; resumes it if it is the paused track, leaves it if it plays. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.audio_error_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        if (!isStopped() && item.isSameAs(currentItem)) {
            if (isPaused()) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    /** Prepares item from an asset, the cache or the network; onPrepared starts it. */
    private void startTrack(AudioItem item) {
        releasePlayer();
        if (item == null) {
            fail(getString(R.string.audio_error_no_track));
            return;
        }
        currentItem = item;
        nowPlayingText = item.title == null || item.title.isEmpty() ? item.uri : item.title;
        broadcastNowPlayingText(nowPlayingText);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cacheService != null && cacheService.isCached(item.uri)
                    && new File(cacheService.getFilePath(item.uri)).exists()) {
                player.setDataSource(cacheService.getFilePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(getString(R.string.audio_error_cannot_play, nowPlayingText));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
        stopSelf();
    }

    /** Stopped first, then the message: the Stopped receivers blank the title the message goes to. */
    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // the list is shared with the screens, whose rows show the state
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast("com.selbedex.broadcast.STATE_CHANGED");
        intent.putExtra("com.selbedex.extra.STATE", newState.name());
        intent.putExtra("com.selbedex.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        if (isPlaying()) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(isStopped());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText());
        if (playlist != null) {
            // the playlist's id is its screen's class name
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * Has the playlist's manager reload the list (its PLAYLIST_LOAD_INTENT); onPlaylistLoaded then
     * plays the track, while the manager's NOT_LOADED or ERROR ends the wait with an error.
     */
    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        clearPending();
        String title = intent.getStringExtra("com.selbedex.extra.TITLE");
        String prefix = intent.getStringExtra("com.selbedex.extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra("com.selbedex.extra.PLAYLIST_LOAD_INTENT");
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        pendingTitle = title != null ? title : "";
        pendingLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failPending();
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pendingLoadReceiver, filter);
        broadcastNowPlayingText(pendingTitle);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            failPending();
        }
    }

    private void failPending() {
        String title = pendingTitle;
        clearPending();
        fail(getString(R.string.audio_error_cannot_play, title));
    }

    private void clearPending() {
        if (pendingLoadReceiver != null) {
            broadcastManager.unregisterReceiver(pendingLoadReceiver);
            pendingLoadReceiver = null;
        }
        pendingPlaylistId = null;
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = newBroadcast("com.selbedex.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.selbedex.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.selbedex.broadcast.ERROR");
        intent.putExtra("com.selbedex.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
