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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The last
 * status is also written to shared preferences so the static helpers can read it from any
 * component.
 */
public class Audio491685_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev405493.app925706.Audio491685.PlaylistManager.";
	
	/**
	 * Name of the shared preferences holding the status
	 */
	private static final String PREFS_NAME = "com.mivorio.dev405493.app925706.Audio491685.PlaylistManager";
	
	/**
	 * Most recent state of Playlist processing
	 */
	private static final String STATUS = "STATUS";
	
	/**
	 * Status sent with broadcasts
	 */
	private static final String STATUS_EXTRA = "com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS";
	
	/**
	 * Filename of the playlist file
	 */
	private static final String FILENAME = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum age of an existing playlist file (in milliseconds).
	 * Number of milliseconds is passed in a long extra. 
	 */
	private static final String MAX_AGE_MILLISECS = "com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Maximum age used when the load intent has none
	 */
	private static final long DEFAULT_EXPIRATION_MILLISECS = 86400000L;

	/**
	 * The resource id of the string array containing the filenames of media files
	 */
	private static final String FILES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The resource id of the string array containing the titles of media files
	 */
	private static final String TITLES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The resource id of the string array containing the descriptions of media files
	 */
	private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The resource id of the string array containing the track types of media files
	 */
	private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * The id of the playlist
	 */
	private static final String PLAYLIST_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Whether the expanded playlist should be saved after expansion
	 */
	private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread. Once set it is never
	 * reset while this service instance lives.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared by every caller in the process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile com.mivorio.dev405493.app925706.Playlist.PlaylistLoader loader;
	private volatile com.mivorio.dev405493.app925706.Playlist.PlaylistExpander expander;
	
	// Last status set, also stored in the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Audio491685_PlaylistManager() {
		super("Audio491685_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. Load intents that lack this
	 * extra use the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio491685_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		intent.putExtra(MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads current state of PlaylistManager from shared preferences
	 * @param context
	 * @return The stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * @return The prefix used in actions, which are names of constants
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Called to get a playlist into memory.
	 * This may result in Playlist being available from PlaylistManager even if it has not been saved to a file yet.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Attempts to load a playlist file into memory.  Fails with {@link PlaylistStatus#STALE} if maxAgeMillisecs
	 * is positive and the file is older than that.
	 * @return The loaded playlist, or null if none was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// This local status shadows the field. It is only written from the catch paths below.
		Playlist playlist = null;
		PlaylistStatus status = PlaylistStatus.NOT_FOUND;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open. A file whose modification time is later than this
				// gives a negative age.
				long currentMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A file that holds no playlist is an error, as a file that can't be read is.
				if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					// Nothing could be read; a cancel leaves the status unchanged
					return playlist;
				}
				else {
					long fileAgeMillisecs = currentMillisecs - this.loader.timestamp;
					// Only a positive maxAge is checked, and a negative age counts as stale.
					// Example: with maxAge 86400000, a file modified 90000000 ms earlier is STALE.
					if (maxAgeMillisecs > 0L && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch	(FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Whether expansion of a playlist is in progress for this app
	 * @param context
	 * @return If true
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether playlist loading, including expansion, is in progress for this app
	 * @param context
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Whether playlist saving, including expansion, is in progress for this app
	 * @param context
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An expander is cancelled even while saving; only the loader is spared.
		if (status != PlaylistStatus.SAVING // don't want to interrupt saving
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// setStatus must come before broadcastError, because the broadcast reports the status
		// field.
		if (playlist == null || filename == null || "".equals(filename)) {
			PlaylistStatus status = PlaylistStatus.ERROR_SAVING;
			setStatus(status);
			broadcastError(filename, null);
		}
		else {
			PlaylistStatus status = PlaylistStatus.SAVING;
			setStatus(status);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					status = PlaylistStatus.SAVED;
					setStatus(status);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					setStatus(status);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = 
				this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS, status.name());
				// commit writes synchronously, so getStatus sees the new value as soon as this
				// returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts the current status as an error, with the filename and playlist id when given
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Retrieves the current playlist being managed.  May not be synchronized with
	 * any file.
	 * @return The current playlist, or null if there is none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Can be null. A cancel intent also arrives here after onStartCommand has already acted on
		// it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				// Without the extra the default of 86400000 ms (one day) applies.
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DEFAULT_EXPIRATION_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel beats a loaded playlist. It can come from the flag, the loader, or
					// an expander still held from an earlier expand. A cancelled result is neither
					// stored nor broadcast as loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME, filename);
							broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status can be STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
						// when the loader was cancelled without changing it.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} // ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// A missing extra gives id 0, which is no valid resource id, so getStringArray
					// throws Resources.NotFoundException.
					final int fileNamesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
					final String destFilename = intent.getStringExtra(FILENAME);
					// A null destFilename passes this test, and savePlaylist then reports
					// ERROR_SAVING for it.
					final boolean saveAfterExpanding = !"".equals(destFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								// The expanded playlist takes its metadata from the current
								// playlist.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						expandedPlaylist = null;
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast. The status then moves through
						// SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, destFilename);
						}
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					playlistId = null;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {
				// Set here even when savePlaylist then rejects a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(FILENAME); 
				savePlaylist(playlist, filename);
			} // ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand()
			} // ACTION_CANCEL
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled on the main thread because IntentService queues intents. Otherwise the
			// cancel would only reach onHandleIntent after the running job finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
