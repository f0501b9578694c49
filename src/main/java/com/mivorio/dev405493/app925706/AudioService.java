/*
 * Plays one playlist at a time with a single MediaPlayer. Start commands carry play, pause, stop,
 * next and previous requests. For each track, prepare() builds a fresh player and prepares it
 * asynchronously; the player callbacks then start playback, move on when a track completes, or
 * report a failure. Every change of state, track and now-playing text goes out as a local
 * broadcast, and the state is also copied into the current Playlist. A play request for a list the
 * service does not hold fires that list's load PendingIntent and waits. The loaded list comes back
 * through the static hand-over methods, which post to the main thread and reach the instance
 * through runningService.
 */
package com.mivorio.dev405493.app925706;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer and tells the screens what it does through
 * local broadcasts. While it plays it runs in the foreground; its notification reopens the
 * playlist's own screen.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState and setPlaylist copy this value into Playlist.playerState.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev405493.app925706.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * A PendingIntent the service fires to have the list named by EXTRA_PLAYLIST_ID loaded when it
     * does not hold that list.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The running service, for the playlist managers' hand-over. Main thread only. */
    private static AudioService runningService;

    /** Where the next started track begins, in milliseconds; used once. */
    public int startPosition;
    /** Whether a play request for the paused current track resumes it; used once. */
    private boolean autoPlay = true;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    /**
     * True only from onPrepared until the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Set when a non-asset track has no cached file; isStreaming reports it only while not
     * stopped.
     */
    private boolean streaming;
    private String nowPlayingText;
    /** The list a play request waits for, and the track to play once it arrives. */
    private String pendingPlaylistId;
    /**
     * An index into the awaited list; it only has meaning while pendingPlaylistId is set.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any hand-over runs, because handOver drops lists that arrive while no
        // instance is recorded.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Only this instance's own reference is cleared.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call only returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next reports no move, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                // previous reports nothing, so the current item is prepared again in every case,
                // even when it did not change.
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist that a manager loaded to the running service. Called on the manager's
     * worker thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Hands the playlist a manager expanded to the running service. Called on the manager's
     * worker thread.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        // Posted to the main looper so runningService and the playlist fields are only touched on
        // the main thread. The instance is looked up when the post runs, not when it was made.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.takePlaylist(playlist);
                }
            }
        });
    }

    /**
     * Plays the list a play request waits for, or takes a newer copy of the list being played,
     * keeping its current track.
     */
    private void takePlaylist(Playlist arrived) {
        // A list without an id can match neither a waiting request nor the list being played.
        if (arrived.id == null) {
            return;
        }
        // equals with a null pendingPlaylistId is false, so this branch is skipped when no request
        // is waiting.
        if (arrived.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = arrived;
            // If the awaited index is out of range in the loaded list, play falls back to track 0.
            play(pendingTrackIndex);
        } else if (playlist != null && playlist != arrived && arrived.id.equals(playlist.id)) {
            int index = arrived.indexOf(currentItem);
            // If the track is gone from the copy, the copy keeps its own current index.
            if (index != -1) {
                arrived.setCurrentIndex(index);
            }
            // The copy gets the player's state, since setState only wrote it into the old list.
            arrived.playerState = state;
            playlist = arrived;
        }
    }

    private void onPlayRequest(Intent intent) {
        int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading is skipped when the request has no id or no load intent, or when the service
        // already holds that list; the index then plays in the current list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The list is not here: have its manager load it, and play once it arrives.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // Shows the requested title while the list loads; prepare replaces it with the
                // track's own title.
                setNowPlayingText(title);
            }
            try {
                // A second request before the first list arrives overwrites the pending id and
                // index, so only the latest request plays.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled intent will never deliver the list, so the service stops waiting for
                // it.
                pendingPlaylistId = null;
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        play(trackIndex);
    }

    /**
     * Plays the track at the index, or the first one for an invalid index. The track already
     * playing goes on, and a paused one resumes unless setAutoPlay(false) was called.
     */
    private void play(int trackIndex) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // For example, index 7 in a 5-track list plays track 0.
            trackIndex = 0;
        }
        AudioItem item = playlist.getItem(trackIndex);
        // Every play call consumes the flag, so setAutoPlay(false) affects only the next call.
        boolean resume = autoPlay;
        autoPlay = true;
        // For the same track with a prepared player: one that is playing is left alone, and a
        // paused one resumes in place without a new prepare.
        if (item.matches(currentItem) && prepared) {
            if (state == PlayerState.Playing) {
                return;
            }
            if (state == PlayerState.Paused && resume) {
                player.start();
                setState(PlayerState.Playing);
                startForeground();
                return;
            }
        }
        // Every other case is prepared from scratch. That includes a paused track with autoPlay
        // off and a track still preparing, since prepared is false then.
        playlist.setCurrentIndex(trackIndex);
        prepare(item);
    }

    private void prepare(AudioItem item) {
        // Each track gets a new MediaPlayer; the old one is released first and prepared is
        // cleared.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(item.title);
        // The track and state broadcasts go out before the player exists, so listeners see
        // Preparing at once.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder, and an empty folder means the
                // assets root. For example, folder "music" with uri "a.mp3" opens "music/a.mp3".
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                // A track downloaded into the cache plays from its file.
                String cachedFile = AudioCacheMap.findCachedFile(item.uri);
                player.setDataSource(cachedFile != null ? cachedFile : item.uri);
                // Only a non-asset track without a cached file counts as streaming.
                streaming = cachedFile == null;
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad path or data source fails the track at once, without waiting for onError.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // The resume point is applied once and then cleared, so the next track starts from 0.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlayerState.Playing);
        startForeground();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // When next reports no further track, playback stops and the service ends itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        // Unlike stop, a failure keeps currentItem and does not end the service. A later play of
        // the same track prepares it again, because prepared is now false.
        setState(PlayerState.Stopped);
        stopForeground(true);
        sendError(getString(R.string.unable_to_play_track, item.title));
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void pause() {
        // Only acts while playing; a pause sent during preparation is ignored.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            // false keeps the notification shown after the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        setNowPlayingText(getString(R.string.no_track));
        stopForeground(true);
        // The service ends itself after a stop, though clients still bound to it keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the service in the foreground with a notification that reopens the list's screen.
     */
    private void startForeground() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating the same channel again is
        // harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without a class name, tapping the notification opens nothing.
        if (playlist != null && playlist.className != null) {
            Intent screen = new Intent().setClassName(this, playlist.className);
            screen.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Called on every start and resume, which also refreshes the notification's title.
        startForeground(R.id.audio_player_notification, builder.build());
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Sets the list that play requests index into. A track that is playing goes on.
     */
    public void setPlaylist(Playlist playlist) {
        // currentItem is kept, so a later play of the same track in the new list resumes it
        // instead of restarting it.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /** The track that plays, is paused or is being prepared; null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayerState.Preparing;
    }

    /** Whether the current track comes over the network rather than from a file. */
    public boolean isStreaming() {
        // A streaming flag left over from the last track is ignored once the player is stopped.
        return streaming && state != PlayerState.Stopped;
    }

    /** Whether a track is prepared, so its duration and position are known. */
    public boolean hasCurrentTrack() {
        return prepared;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        // Guarded by prepared, since a MediaPlayer has no valid duration or position before
        // preparation.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The current track's title, or the "no track" text. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void seekTo(int position) {
        // A seek made before preparation is dropped; startPosition sets where a track begins
        // instead.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the list itself, so a list that replaces it through
            // takePlaylist or setPlaylist brings its own mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * With false, the next play request restarts the paused track at startPosition instead of
     * resuming it.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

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

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
