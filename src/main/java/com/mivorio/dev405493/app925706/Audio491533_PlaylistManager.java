package com.mivorio.dev405493.app925706;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading / expanding / saving playlists in a background thread.
 */
public class Audio491533_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared on this instance.
     */
    private volatile boolean cancelled;
    // The current playlist, shared with other components
    private static Playlist currentPlaylist;
    /**
     * Mirrored into shared preferences by setStatus so other components can read it through
     * getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Used to broadcast intents
    private LocalBroadcastManager localBroadcastManager;

    private static final String ACTION_LOAD = "com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS";

    /**
     * Gets the prefix for actions used by the class
     * @return The prefix for actions
     */
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus "broadcast.…". The extra keys use a different
        // prefix, without ".Audio491533".
        return "com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.";
    }

    /**
     * Creates an intent to load a playlist
     * @param context The context for the intent.
     * @param filename The playlist file to load.
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent load_intent = new Intent(ACTION_LOAD, null, context, Audio491533_PlaylistManager.class);
        load_intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so any cached file is accepted.
        load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return load_intent;
    }

    /**
     * Loads the playlist from the cached file, unless the cached file is older than the
     * maximum age. Sets the playlist status accordingly and returns null if unsuccessful.
     * @param filename The playlist filename.
     * @param maxAge The maximum allowable age of a cached playlist
     * @return An instance of the Playlist class
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlistFromFile = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Always try and load from cache, so that we can get the age
                long nowGMT = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A file that holds no playlist is an error, as a file that can't be read is.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load returns null without changing the status here.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long cacheAge = nowGMT - playlistLoader.timestamp;
                    // A negative age (timestamp in the future) counts as stale. Example: maxAge
                    // 86400000 and a file saved 25 hours ago give cacheAge 90000000, so the status
                    // is STALE and null is returned.
                    if (maxAge > 0 && (cacheAge < 0 || cacheAge > maxAge)) {
                        // Cached file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlistFromFile = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlistFromFile);
                    }
                }
            }
            catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                ioException.printStackTrace();
            }
        }
        return playlistFromFile;
    }

    /**
     * Gets the current status of the playlist manager.
     * @param context The current context.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match those written in setStatus.
        SharedPreferences playlistPrefs = context.getSharedPreferences("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            if (playlistPrefs.contains("STATUS")) {
                // valueOf throws if the stored name matches no PlaylistStatus constant, so
                // renaming a constant breaks previously stored values.
                status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Determines if the playlist is expanding.
     * @param context The current context.
     * @return true if the playlist is expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is loading.
     * @param context The current context.
     * @return true if the playlist is loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist is saving.
     * @param context The current context.
     * @return true if the playlist is saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio491533_PlaylistManager() {
        super("Audio491533_PlaylistManager");
    }

    /**
     * Sets the current playlist, which is the one saved by the save action.
     * @param playlist The playlist to save.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method to save a playlist.
     * @param playlist The playlist to save.
     * @param filename The filename of the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before writing so onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // Save to file
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a broadcast message
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(intent);
                // Returning here skips the failure path below.
                return;
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        // Failed to save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the playlist manager.
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Store current status
        SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager", Context.MODE_PRIVATE);
        if (playlistPrefs != null) {
            SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                playlistPrefsEditor.commit();
            }
        }
    }

    /**
     * Helper method that broadcasts an error message with the current status.
     * @param filename The filename for which the error occurred.
     * @param playlist_id The id of the playlist for which the error occurred.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must set the failure status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast depends on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Must allow save to complete
        if (status != PlaylistStatus.SAVING) {
            // A loader that is saving is not cancelled, so the file write can finish.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null; there is nothing to do then.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the maximum age defaults to 86400000 ms, which is 24
            // hours.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            // Load the playlist from file
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel wins even when a playlist
                // was loaded.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist != null){
                    // Broadcast a message that the playlist was loaded
                    if (playlist != null) {
                        Intent intentLoaded = new Intent();
                        intentLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load.
                        currentPlaylist = playlist;
                        intentLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(intentLoaded);
                    }
                }
                else {
                    // Covers stale, not found, load errors and failed loads; the status extra
                    // tells receivers which one occurred.
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentNotLoaded);
                    return;
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // All four resource ids are required. A missing extra gives 0, and getStringArray
            // throws for that id.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean save_after_expanding = false;
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename)) {
                save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            Resources resources;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] track_types;
            // Now expand the playlist
            Playlist expandedPlaylist = null;
            // Cancellation is checked before expanding and again afterwards.
            if (cancelled) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                // Copy the current playlist and then expand it
                resources = getResources();
                if (resources != null) {
                    // Now expand
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        files = resources.getStringArray(files_res_id);
                        titles = resources.getStringArray(titles_res_id);
                        descriptions = resources.getStringArray(descriptions_res_id);
                        track_types = resources.getStringArray(track_types_res_id);
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.link = playlist.link;
                        expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, track_types).build();
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (expandedPlaylist != null){
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // Broadcast a message that the playlist has expanded
                if (expandedPlaylist != null) {
                    Intent intentExpanded = new Intent();
                    intentExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced by the expanded copy before the optional save.
                    currentPlaylist = expandedPlaylist;
                    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    localBroadcastManager.sendBroadcast(intentExpanded);
                }
                // The save moves the status on from EXPANDED to SAVING and then SAVED or
                // ERROR_SAVING.
                if (save_after_expanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its arguments are valid; otherwise it goes
            // straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, because onHandleIntent would only see it after the
            // current work finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly; the expander uses
                    // cancel().
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service drops intents still queued behind the current one.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent; every other action depends on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
