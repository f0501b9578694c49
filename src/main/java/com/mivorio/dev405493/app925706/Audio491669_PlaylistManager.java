/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome by a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from the loaded one
 * plus four string-array resources, and SAVE writes the loaded playlist. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through readStatus, isLoading and isSaving. The current playlist lives in a static field
 * shared with callers, and cancellation arrives through onStartCommand, which sets flags the
 * worker checks.
 */
package com.mivorio.dev405493.app925706;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio491669_PlaylistManager
		extends IntentService
{
	private   static final String         ACTION_PREFIX             = "com.mivorio.dev405493.app925706.Audio491669.PlaylistManager.";
	protected static final String         ACTION_CANCEL             = Audio491669_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	protected static final String         ACTION_LOAD               = Audio491669_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	protected static final String         ACTION_SAVE               = Audio491669_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	protected static final String         ACTION_EXPAND             = Audio491669_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	protected static final String         BROADCAST_PREFIX          = Audio491669_PlaylistManager.ACTION_PREFIX + "broadcast.";
	protected static final String         BROADCAST_ERROR           = Audio491669_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	protected static final String         BROADCAST_PLAYLIST_LOADED = Audio491669_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	protected static final String         BROADCAST_PLAYLIST_SAVED  = Audio491669_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String         BROADCAST_PLAYLIST_EXPANDED  = Audio491669_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	protected static final String         BROADCAST_PLAYLIST_NOT_LOADED = Audio491669_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Name of the shared preferences file whose single key "STATUS" holds the last PlaylistStatus
	 * name written by setStatus.
	 */
	protected static final String         STATUS_PREFERENCES        = "com.mivorio.dev405493.app925706.Audio491669.PlaylistManager";
	protected static final String         EXTRA_PREFIX              = "com.mivorio.dev405493.app925706.PlaylistManager.extra.";
	protected static final String         EXTRA_DESCRIPTIONS_RES_ID = Audio491669_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String         EXTRA_FILENAME            = Audio491669_PlaylistManager.EXTRA_PREFIX + "FILENAME";
	protected static final String         EXTRA_FILES_RES_ID        = Audio491669_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";
	protected static final String         EXTRA_MAX_AGE_MILLISECS   = Audio491669_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String         EXTRA_PLAYLIST_ID         = Audio491669_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";
	protected static final String         EXTRA_SAVE_AFTER_EXPANDING = Audio491669_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	protected static final String         EXTRA_STATUS              = Audio491669_PlaylistManager.EXTRA_PREFIX + "STATUS";
	public static final String         EXTRA_TRACK_TYPES_RES_ID  = Audio491669_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String         EXTRA_TITLES_RES_ID       = Audio491669_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. It is the default age limit when
	 * a LOAD intent has no max-age extra.
	 */
	protected static final int            MAX_AGE_ONE_DAY           = (24 * 60 * 60 * 1000);

	private android.support.v4.content.LocalBroadcastManager  broadcaster;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it is volatile to make the write visible there.
	 */
	private volatile boolean              cancelled;
	/**
	 * Static, so it outlives this service instance. EXPAND uses it as its template, SAVE writes
	 * it, and getLoadedPlaylist exposes it to other classes.
	 */
	private static Playlist               loadedPlaylist;
	/**
	 * Holds the loader from the latest load or save. onDestroy and onStartCommand read it to
	 * cancel a read that is still in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value setStatus wrote to preferences. broadcastError and the NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus       status   = PlaylistStatus.UNKNOWN;

	public Audio491669_PlaylistManager()
	{
		super("Audio491669_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service. Its max age of 0 turns off the staleness
	 * check in loadPlaylist, so the file loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio491669_PlaylistManager.ACTION_LOAD, null, context, Audio491669_PlaylistManager.class);
		intent.putExtra(Audio491669_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio491669_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist file.
	 * @param filename file name of the playlist
	 * @param maxAgeMillisecs maximum permitted playlist age to load, 0=any age
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null)
		{
			try
			{
				// Taken before the read, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A file that holds no playlist is an error, as a file that can't be read is.
				if (this.playlistStore.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read sets no status here and returns null, so the status stays
				// LOADING for the caller to resolve.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed())
				{
					long fileTime = this.playlistStore.timestamp;
					long diff = now - fileTime;
					// Example: with maxAge 86,400,000 and a file timestamp 90,000,000 ms before
					// now, diff exceeds the limit, so the status is STALE and null is returned. A
					// timestamp in the future gives a negative diff and is also stale. A maxAge of
					// 0 skips the check.
					if ((maxAgeMillisecs > 0) && ((diff < 0) || (diff > maxAgeMillisecs)))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException nfe)
			{
				// FileNotFoundException is a subclass of IOException, so Java requires this catch
				// to come before the general one.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only on the FRESH path. Every other outcome returns null and leaves its reason
		// in status.
		return playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// commit() writes synchronously, so a readStatus call made right after this returns sees
		// the new value.
		SharedPreferences preferences = this.getSharedPreferences(Audio491669_PlaylistManager.STATUS_PREFERENCES, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key was never written. Enum.valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio491669_PlaylistManager.STATUS_PREFERENCES, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return Audio491669_PlaylistManager.ACTION_PREFIX;
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio491669_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so each caller sets the failure status before calling
		// this.
		broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		// LocalBroadcastManager delivers only to receivers registered in this app's process.
		this.broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Return the playlist that has been loaded.
	 * @return handle of the playlist that is loaded; <code>null</code> if no playlist loaded
	 */
	static Playlist getLoadedPlaylist()
	{
		return Audio491669_PlaylistManager.loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio491669_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio491669_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a caller asking either
	 * question treats an expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		boolean isLoading = false;
		PlaylistStatus status = Audio491669_PlaylistManager.readStatus(context);
		if (    (status == PlaylistStatus.LOADING)
			 || (status == PlaylistStatus.EXPANDING)
		   )
		{
			isLoading = true;
		}
		return isLoading;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean isSaving = false;
		PlaylistStatus status = Audio491669_PlaylistManager.readStatus(context);
		if (    (status == PlaylistStatus.SAVING)
			 || (status == PlaylistStatus.EXPANDING)
		   )
		{
			isSaving = true;
		}
		return isSaving;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any intent is handled, because every result path sends through it.
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A load that is pending or running is cancelled by setting its state directly. A save is
		// left to finish so the file is not cut short.
		if (   (this.status != PlaylistStatus.SAVING)
			 && (this.playlistStore != null)
		   )
		{
			if (    this.playlistStore.isPending()
				 || this.playlistStore.isRunning()
			   )
			{
				this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, as long as it has not finished.
		if (   (this.playlistExpander != null)
			 && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
		   )
		{
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before IntentService queues the intent, so CANCEL
		// takes effect while an earlier intent is still being handled on the worker thread.
		if (intent != null)
		{
			String action = intent.getAction();
			if (Audio491669_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.playlistStore != null)
				{
					this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The intent is still queued, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		if (intent != null)
		{
			String action = intent.getAction();
			if (Audio491669_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// Written before the read so that pollers see LOADING while it runs.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio491669_PlaylistManager.EXTRA_FILENAME);
				// An absent extra falls back to one day, while createLoadIntent always sets 0 for
				// any age.
				long maxAgeMillisecs = intent.getLongExtra(Audio491669_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio491669_PlaylistManager.MAX_AGE_ONE_DAY);
				if (   (filename != null)
					 && !"".equals(filename)
				   )
				{
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after loadPlaylist returns, from the flag or
					// from the loader or expander. It wins over a playlist that did load, which is
					// then dropped.
					if (    this.cancelled
						 || (   (playlistStore != null)
							  && playlistStore.isCancelled()
							)
						 || (   (this.playlistExpander != null)
							  && this.playlistExpander.isCancelled()
							)
					   )
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						playlist = null;
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio491669_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before sending, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							Audio491669_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction(Audio491669_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing loaded.
						broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty file name fails without touching storage.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					playlist = null;
				}
			}
			else if (Audio491669_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				// EXPANDING is written before the template check, so even a failed expansion
				// passes through it.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist template = Audio491669_PlaylistManager.getLoadedPlaylist();
				if (template != null)
				{
					// An absent extra becomes 0, which names no resource, so getStringArray below
					// would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(Audio491669_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio491669_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio491669_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio491669_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio491669_PlaylistManager.EXTRA_FILENAME);
					// A null file name passes this test, because "".equals(null) is false.
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio491669_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, template.id);
						playlist = null;
					}
					else if (template != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The constructor takes the template's id and name, and the remaining
							// metadata is copied below. build() then turns the resource tracks
							// into a new playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(template.id, template.name);
							if (this.playlistExpander != null)
							{
								String[] resFiles = resources.getStringArray(filesResId);
								String[] resTitles = resources.getStringArray(titlesResId);
								String[] resDescriptions = resources.getStringArray(descriptionsResId);
								String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								this.playlistExpander.author = template.author;
								this.playlistExpander.imageUrl = template.imageUrl;
								this.playlistExpander.link = template.link;
								this.playlistExpander.description = template.description;
								playlist = playlistExpander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it may already have
					// built.
					if (   (this.playlistExpander != null)
						 && this.playlistExpander.isCancelled()
					   )
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, template.id);
					}
					else if (playlist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// The service is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Audio491669_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, as with LOADED, so receivers read the expanded
							// playlist.
							Audio491669_PlaylistManager.loadedPlaylist = playlist;
							broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding)
						{
							// Saves the playlist just built, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							this.savePlaylist(playlist, filename);
						}
					}
					else if (!this.cancelled)
					{
						// Reached when nothing was built and no cancel flag is set. With the flag
						// set, CANCELLED_EXPANDING from the earlier branch stays.
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, template.id);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if (Audio491669_PlaylistManager.ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null playlist ends in ERROR_SAVING
				// inside savePlaylist.
				playlist = Audio491669_PlaylistManager.getLoadedPlaylist();
				String filename = intent.getStringExtra(Audio491669_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (Audio491669_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Becomes true only after save returns without an exception. Any other path, including a
		// null playlist, an empty name or an IOException, ends with ERROR_SAVING and an error
		// broadcast.
		boolean saved = false;
		if (    (playlist != null)
			 && (filename != null)
			 && !"".equals(filename)
		   )
		{
			// Set again here because the EXPAND path calls this method while the status is
			// EXPANDED.
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy sees this saver, and the SAVING status keeps
			// it from being cancelled there.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, filename);
					saved = true;
					this.setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(Audio491669_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Audio491669_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcast);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
}
