/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching each queued intent by its action in onHandleIntent. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so other
 * components can poll it through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. Results go out as local broadcasts whose actions start with the action prefix. The
 * playlist produced by a load or expand is kept in a static field shared with callers. A cancel
 * intent is acted on at once in onStartCommand on the main thread, which flags the worker's loader
 * and expander before calling stopSelf.
 */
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio491687_PlaylistManager extends IntentService {
	// Constants
	/**
	 * PlaylistManager Name Prefix
	 */
	private final static String RADIO_ACTION_PREFIX = "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.";

	/**
	 * Name of the SharedPreferences file holding the status
	 */
	private final static String PREFS_NAME = "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager";

	/*
	 * Actions for activities or fragments to invoke actions of service
	 */
	private final static String ACTION_LOAD_PLAYLIST = RADIO_ACTION_PREFIX + "action.LOAD";
	/**
	 * onHandleIntent matches these exact strings; an intent with any other action is ignored.
	 */
	private final static String ACTION_EXPAND_PLAYLIST = RADIO_ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE_PLAYLIST = RADIO_ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel takes effect before queueing, in onStartCommand; its queued copy later reaches the
	 * empty handleActionCancel.
	 */
	private final static String ACTION_CANCEL_PLAYLIST = RADIO_ACTION_PREFIX + "action.CANCEL";

	/*
	 * Keys for Extras
	 */

	private final static String EXTRA_PREFIX = "com.mivorio.dev405493.app925706.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, which lacks the Audio491687 segment of the action prefix,
	 * so receivers must read these constants rather than build keys from the action prefix.
	 */
	static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the file name extra is an empty string.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 gives 3,600,000 ms. A day is 86,400,000 ms, the age limit a load intent gets
	 * when it carries no max-age extra.
	 */
	private final static long ONE_HOUR_MS = 1000L * 60L * 60L;
	private final static long ONE_DAY_MS = ONE_HOUR_MS * 24L;

	/** Currently loaded Playlist */
	private static Playlist currentPlaylist;
	/** Status helps avoid attempting to cancel wrong process */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read by the worker thread. Nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the most recent load or save. onStartCommand and onDestroy reach into it
	 * from the main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, so broadcasts can be sent only after the service has been created.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * static Constants
	 */
	private static final String STATUS_KEY = "STATUS";

	public Audio491687_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio491687_PlaylistManager");
	}

	/**
	 * Helper method to create an intent specific to this service for loading
	 * a playlist
	 * 
	 * @param context
	 *            {@link Context} to be used to create the intent
	 * @param playlistPath
	 *            path to the playlist to be loaded
	 * @return {@link Intent} supplying the identified intent
	 */
	static Intent createLoadIntent(Context context, String playlistPath) {
		// Determine what action and extras to be used
		String action = ACTION_LOAD_PLAYLIST;
		String path = playlistPath;
		// Zero turns off the age check in loadPlaylist, so intents from this helper accept a
		// stored playlist of any age, unlike intents with no max-age extra, which get one day.
		long maxAgeMilliSecs = 0L;

		// Create the intent and set its information
		Intent in = new Intent(action, null, context, Audio491687_PlaylistManager.class);
		in.putExtra(EXTRA_FILENAME, path);
		in.putExtra(EXTRA_MAX_AGE_MS, maxAgeMilliSecs);
		return in;
	}

	/**
	 * Loads the playlist stored in the given file and records the resulting status
	 * 
	 * @param fileName
	 *            file the playlist is read from
	 * @param maxAgeMillisec
	 *            maximum accepted age of the stored playlist; 0 or less accepts any age
	 * @return the loaded {@link Playlist}, or null if none was loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {

		// Status is written only on the outcomes below. If the loader reports cancelled
		// without throwing, the method returns null and the stored status is left as it was.
		PlaylistStatus currStatus = PlaylistStatus.UNKNOWN;
		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistLoader();

		if (null != storage) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, fileName);
				// A file that holds no playlist is an error, as a file that can't be read is.
				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with a limit of 86,400,000 and a file saved two days ago,
					// loadMillisec is 172,800,000, so the result is STALE and null. A negative
					// value, meaning a timestamp later than now, is also treated as stale.
					long loadMillisec = now - storage.timestamp;
					if (maxAgeMillisec > 0 && (loadMillisec < 0L || loadMillisec > maxAgeMillisec)) {
						currStatus = PlaylistStatus.STALE;
						setStatus(currStatus);
						return null;
					}
					loadedPlaylist = storage.getPlaylist(this);
					currStatus = PlaylistStatus.FRESH;
					setStatus(currStatus);
					// AudioService is told of the playlist here, before handleActionLoad checks
					// for cancellation.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND rather than ERROR_LOADING, so listeners can tell
				// the two apart by the status extra.
				currStatus = PlaylistStatus.NOT_FOUND;
				setStatus(currStatus);
			} catch (IOException e) {
				loadedPlaylist = null;
				currStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
				setStatus(currStatus);
			}
		}
		return loadedPlaylist;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains(STATUS_KEY)) {
				// Only setStatus writes this key, and it stores name(), so valueOf receives a
				// constant name. A string that is not a constant name would make valueOf throw
				// IllegalArgumentException.
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return RADIO_ACTION_PREFIX;
	}

	/**
	 * @param p
	 *            the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Requires a non-null playlist and a non-empty file name. Otherwise it records ERROR_SAVING
	 * and broadcasts an error without touching the file. On success it broadcasts PLAYLIST_SAVED
	 * with the file name.
	 */
	private void savePlaylist(Playlist playlistRef, String fileName) {
		if (null != playlistRef && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// storage is replaced by a loader that wraps the playlist, so a later cancel or
			// onDestroy acts on this save's loader.
			storage = new Playlist.PlaylistLoader(playlistRef);
			if (null != storage) {
				try {
					storage.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent saved = new Intent();
					saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(saved);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Records the current status
	 * 
	 * @param status
	 *            {@link PlaylistStatus} to be persisted to SharedPreferences
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it, so an error broadcast reports
		// the new status.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so a getStatus call from another component after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(getActionPrefix() + "broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the failure status before calling, so this extra carries the reason for the
		// error.
		error.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);
	}

	/**
	 * @return a reference to the current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @return whether the persisted status says a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled; other pending work is
		if (status != PlaylistStatus.SAVING) {
			if (null != storage) {
				if (storage.isRunning() || storage.isPending()) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The expander is cancelled whatever the status.
		if (null != expander) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			// Runs on the worker thread one intent at a time, so a load, an expand and a save
			// never overlap.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				handleActionLoad(intent);
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				handleActionExpand(intent);
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				handleActionSave(intent);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				handleActionCancel(intent);
			}
		}

	}

	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// Without the extra the age limit is one day; createLoadIntent always sets 0, which
		// accepts any age.
		final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, ONE_DAY_MS);

		String action = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

		Playlist playlist = null;
		if (null != filename && !"".equals(filename)) {

			playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load. A cancelled load therefore broadcasts an
			// error with CANCELLED_LOADING even if loadPlaylist returned a playlist.
			if (!cancelled
					&& (storage == null || !storage.isCancelled())
					&& (expander == null || !expander.isCancelled())) {
				if (playlist == null) {
					// The NOT_LOADED broadcast carries the status left by loadPlaylist, such as
					// STALE, NOT_FOUND or ERROR_LOADING.
					action = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
					Intent nLoaded = new Intent();
					nLoaded.setAction(action);
					nLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					nLoaded.putExtra(EXTRA_STATUS, status.name());
					nLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(nLoaded);
				} else {
					if (null != playlist) {
						Intent loaded = new Intent();
						loaded.setAction(action);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the shared current playlist that expand and
						// save requests work on.
						setCurrentPlaylist(playlist);
						loaded.putExtra(EXTRA_FILENAME, filename);
						loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(loaded);
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			// A null or empty file name fails at once, without reading any file.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist source = getCurrentPlaylist();
		// Expansion works on the current playlist, so a load or set must come before an expand
		// request.
		if (null == source) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String id = source.id;

		Playlist mediaItems = null;
		// Each id must name a string array resource. With the default 0, getStringArray throws
		// Resources.NotFoundException.
		int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
		int titleResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
		int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
		int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		// An empty file name turns saving off. A null one leaves the decision to the extra, and
		// savePlaylist then records ERROR_SAVING.
		boolean andSave = "".equals(fileName)
				? false
				: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		if (!cancelled) {
			if (null != source) {
				Resources res = getResources();
				if (null != res) {
					// The expander starts from the source's id and name and copies its
					// description, image URL, author and link.
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (null != expander) {
						String[] mediaFiles = res.getStringArray(filesResId);
						String[] trackTitles = res.getStringArray(titleResId);
						String[] descriptions = res.getStringArray(descResId);
						String[] trackTypes = res.getStringArray(typeResId);
						expander.description = source.description;
						expander.imageUrl = source.imageUrl;
						expander.author = source.author;
						expander.link = source.link;
						mediaItems = expander
								.addTracks(mediaFiles, trackTitles, descriptions, trackTypes)
								.build();
					}
				}
			}
		} else {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
		}

		// A cancel that arrives during addTracks or build is seen here through the expander.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
		} else if (mediaItems != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is told before the broadcast and before any save.
			AudioService.onPlaylistExpanded(mediaItems);
			if (null != mediaItems) {
				Intent expanded = new Intent();
				expanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				expanded.addCategory(Intent.CATEGORY_DEFAULT);
				setCurrentPlaylist(mediaItems);
				expanded.putExtra(EXTRA_PLAYLIST_ID, mediaItems.id);
				broadcaster.sendBroadcast(expanded);
			}
			if (andSave) {
				// Saves the expanded playlist, which setCurrentPlaylist has just made current.
				savePlaylist(mediaItems, fileName);
			}
		} else if (!cancelled) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, id);
		}
	}

	private void handleActionSave(Intent intent) {
		// savePlaylist sets SAVING again and then replaces it with SAVED or ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		Playlist playlistToSave = getCurrentPlaylist();
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		savePlaylist(playlistToSave, fileName);
	}

	private void handleActionCancel(Intent intent) {
		// Cancellation is handled in onStartCommand()
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Runs on the main thread while the worker may be in the middle of a load or
				// expand. The worker sees the volatile flag and the cancelled states the next time
				// it checks them.
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf ends the service, and onDestroy then cancels any loader or expander
				// that is still running or pending.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is queued and later reaches
		// handleActionCancel.
		return super.onStartCommand(intent, flags, startId);
	}
}
