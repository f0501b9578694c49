/*
 * Runs an Android service that tracks the download state of audio items for one selected cache
 * file at a time. It starts downloads through FileDownloader, and saves and loads the map through
 * AudioCacheSaver and AudioCacheLoader. Maps are shared with those helper services through the
 * static registry keyed by cache file name, because their intents carry only the name. Status
 * changes on the current map stamp lastChangeTime and go out as local broadcasts, while confirmed
 * saves set lastSaveTime; comparing the two decides whether a save is needed. Each download
 * started by download() raises activeDownloads and puts the service in the foreground. The inner
 * receivers turn helper results into map updates and lower the counter, and at zero they save and
 * leave the foreground.
 */
package com.mivorio.dev405493.app925706;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Public methods reached through the binder and the intents handled in onStartCommand both act on
 * the single current map held in cache. The inner receivers are registered in onCreate and removed
 * in onDestroy, so helper results are handled only while this instance exists.
 */
public class AudioCacheService extends Service implements CacheChangeListener
{
	/**
	 * Action names are compared with equals in onStartCommand, so callers must pass these exact
	 * strings.
	 */
	public static final String ACTION_START = "com.mivorio.dev405493.app925706.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev405493.app925706.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev405493.app925706.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev405493.app925706.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.mivorio.dev405493.app925706.AudioCache.action.DELETE";

	/**
	 * Extra keys shared with the helper services. EXTRA_AUDIO_CACHE_FILENAME travels with each
	 * download, so the downloader's result broadcasts say which cache file started it.
	 * EXTRA_MERGE_AND_DELETE is read back from loader broadcasts to tell a merge from a plain
	 * load.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev405493.app925706.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev405493.app925706.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.mivorio.dev405493.app925706.extra.STATUS";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev405493.app925706.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev405493.app925706.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev405493.app925706.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev405493.app925706.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev405493.app925706.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev405493.app925706.extra.AUTOPLAY";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev405493.app925706.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_KEY = "com.mivorio.dev405493.app925706.extra.KEY";
	public static final String EXTRA_PATH = "com.mivorio.dev405493.app925706.extra.PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev405493.app925706.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev405493.app925706.extra.TIMESTAMP";
	public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev405493.app925706.extra.MERGE_AND_DELETE";

	/**
	 * Names in the service's private preferences file. A cache file is flagged as gone under the
	 * prefix plus its name: file "b.cache" is stored as "notfound_b.cache" = true, and startMerge
	 * then skips it.
	 */
	private static final String PREFERENCES_NAME = "AudioCacheService";
	private static final String PREFERENCES_PREFIX_NOTFOUND = "notfound_";

	/**
	 * Registry from cache file name to map, created on the first registration. Being static, it
	 * outlives a single service instance. saveCache, setCurrentFile and the loader's merge step
	 * all look maps up here by name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps = null; // registered cache map objects
	/**
	 * Given to every map this service adopts. It turns a map's per-item delete result into a
	 * DELETED broadcast or an ERROR broadcast naming the path, depending on fileDeleted.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean fileDeleted)
		{
			// broadcast delete status
			if (fileDeleted)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	// time of the last change to the cache map
	private long lastChangeTime = 0;
	// time of the last save of the cache map
	private long lastSaveTime = 0;
	// time the pending save started; later changes are not in the saved file
	private long saveStartTime = 0;

	/**
	 * Empty until the first selectFile. selectFile treats an empty name as no selection and then
	 * adopts the new file with a forced merge. Downloads and cancels are tagged with this name.
	 */
	private String currentFile = "";

	/**
	 * Set in onCreate; every broadcast helper uses it, so none of them may run before onCreate.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The map all public methods act on. setCurrentFile and the merge branch of the loader
	 * receiver replace it, and onDestroy sets it to null. After that the delegating methods do
	 * nothing or return defaults.
	 */
	AudioCacheMap cache = new AudioCacheMap(deleteCallback);

	/**
	 * Keys currently being downloaded. It is set to null whenever the last key is removed, so
	 * every reader checks for null and trackDownload recreates it.
	 */
	private Set<String> downloadingSet;
	/**
	 * Raised once per download started in download() and lowered by the receivers when a tracked
	 * download ends. It is clamped at 0, and reaching 0 triggers saveIfChanged and stopForeground.
	 */
	private int activeDownloads = 0;

	/**
	 * Built once and reused, so the foreground notification and later progress notices share one
	 * builder and keep its last settings.
	 */
	private NotificationCompat.Builder mNotificationBuilder = null;

	private FileDownloaderReceiver mDownloaderReceiver = null;
	private AudioCacheSaverReceiver mSaverReceiver = null;
	private AudioCacheLoaderReceiver mLoaderReceiver = null;
	private AudioCacheUpdaterReceiver mUpdaterReceiver = null;

	private android.app.NotificationManager notificationManager;

	/**
	 * Name of the cache file whose save is in flight. saveCache refuses a second save to the same
	 * name. The saver receiver acts only on results carrying this name and then resets it to
	 * empty.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the file being loaded. startLoading ignores a repeat request for this name until the
	 * loader receiver clears the field.
	 */
	private String loadingFile;
	/**
	 * A load waiting for the current save to finish. The saver receiver starts it on SAVED,
	 * CANCELLED or ERROR and then empties it.
	 */
	private String pendingLoadFile = "";

	// optional listener notified of status changes
	private StatusListener listener;

	/**
	 * Registers the map for a cache file name, or removes the entry when the map is null; a null
	 * or empty name is ignored. A later registration replaces an earlier one, and the merge step
	 * relies on this to point the current name at the merged map.
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0)
		{
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if (cacheMaps != null)
			{
				if (map != null)
					cacheMaps.put(filename, map);
				else
					cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		else
			return null;
	}

	/**
	 * Called when the last active download ends and from onDestroy. It saves the current map under
	 * currentFile only when a status change is newer than the last confirmed save.
	 */
	private void saveIfChanged()
	{
		// save cache if changed
		if (hasUnsavedChanges())
		{
			saveCache(currentFile, cache);
		}
	}

	/**
	 * Static so it can be called with any Context. apply writes the flag in the background.
	 * startMerge reads the flag back to skip a file that was already merged or was not found
	 * during a merge.
	 */
	private static void markNotFound(Context context, String filename)
	{
		// mark not found
		if (filename != null && filename.length() > 0)
		{
			// use internal preferences
			SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putBoolean(PREFERENCES_PREFIX_NOTFOUND + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * The saver intent carries only the name, so the map is registered under that name first.
	 * saveStartTime is recorded before the saver starts so that later changes stay unsaved.
	 * Example: with a change at 1000, a save started at 1500 and another change at 1700, SAVED
	 * sets lastSaveTime to 1500, and 1700 > 1500 keeps hasUnsavedChanges true.
	 */
	private void saveCache(String filename, AudioCacheMap map)
	{
		// save cache file
		if (filename != null && filename.length() > 0 && map != null)
		{
			// Only one pending save name is kept. A save to another file overwrites
			// pendingSaveFile, and the saver receiver then ignores the earlier file's result.
			if (filename.equals(pendingSaveFile))
				return; // we are already saving to the same file

			// enter it in the map
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filename, map);

			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			pendingSaveFile = filename;
			saveStartTime = System.currentTimeMillis();

			// start saver service
			android.support.v4.content.ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * If a map is registered under the name, it is adopted and given this service's callbacks;
	 * with force, the current items are merged into it first. Otherwise a fresh empty map is
	 * registered and filled by a load. The loader receiver later calls this again with force, and
	 * if the registry still holds that same map no merge happens, because it equals cache.
	 */
	private void setCurrentFile(String filename, boolean force)
	{
		AudioCacheMap map = getCache(filename);
		if (map != null)
		{
			// set listener to our listener method
			map.deleteCallback = deleteCallback;
			map.statusListener = broadcastingListener;
			if (force && cache != null && map != cache)
				map.mergeFrom(cache); // copy cache items to the new one
			cache = map;
		}
		else
		{
			// set listener to our listener method
			cache = new AudioCacheMap(deleteCallback);
			cache.statusListener = broadcastingListener;
			registerCache(filename, cache);

			startLoading(filename);
		}
		// Set after both branches, so currentFile names the new file when loader and downloader
		// results for it are compared.
		currentFile = filename;
	}

	/**
	 * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
	 * hasUnsavedChanges true. It then sends STATUS_CHANGE with the state's enum name and the file,
	 * and finally tells the optional listener.
	 */
	private CacheChangeListener.StatusListener broadcastingListener = new CacheChangeListener.StatusListener()
	{
		@Override
		public final void onStatusChanged(String fileName, CacheItem.CacheState state)
		{
			// save time of the last change
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
			intent.putExtra("com.mivorio.dev405493.app925706.extra.FILE", fileName);
			broadcastManager.sendBroadcast(intent);

			// notify listener
			if (listener != null)
				listener.onStatusChanged(fileName, state);
		}
	};

	/**
	 * False while both times are 0. It becomes true on the first status change and false again
	 * when the saver confirms a save that started after the last change.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel created in onCreate on Android O and later.
	 * setOnlyAlertOnce keeps repeated progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (mNotificationBuilder == null)
		{
			mNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return mNotificationBuilder;
	}

	private void saveCurrentFile(String fileName)
	{
		saveCache(fileName, cache);
	}

	/**
	 * ArraySet ignores duplicates, so a key reported several times is held once and a single
	 * removal clears it.
	 */
	private void trackDownload(String key)
	{
		if (downloadingSet == null)
			downloadingSet = new android.support.v4.util.ArraySet<>();
		downloadingSet.add(key);
	}

	void broadcastError()
	{
		// notify clients that an error occured
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev405493.app925706.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A name equal to loadingFile is skipped, so a load in flight is not started twice. The loader
	 * runs as a plain started service. A matching pendingLoadFile is cleared because that load is
	 * now under way.
	 */
	void startLoading(String fileName)
	{
		// don't load the same file twice
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile))
		{
			// start loading the cache from file
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
			loadingFile = fileName;

			startService(intent);

			if (fileName.equals(pendingLoadFile)) // clear pending loading as it is now loading
				pendingLoadFile = "";
		}
	}

	/**
	 * These delegates act on the current map and do nothing once cache is null after onDestroy.
	 */
	public void setProgress(String fromUri, int progress)
	{
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	public void setStatus(String fromUri, CacheItem.CacheState newValue)
	{
		if (cache != null)
			cache.setStatus(fromUri, newValue);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public void setItemFlag(String fromUri, boolean cached)
	{
		if (cache != null)
			cache.setCached(fromUri, cached);
	}

	/**
	 * Returns true when the key is already downloading, when it is cached with its file present,
	 * or when a download was started. Returns false when there is no map, the key is null or
	 * empty, or there is no connection. A cached key whose file is gone falls through and is
	 * downloaded again.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// check if already downloading
		if (isDownloading(fromUri))
			return true;

		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		// With overwrite set, the cached check is skipped and the file is fetched again into a
		// newly built path.
		if (!overwrite && cache.isCached(fromUri)) // already cached
		{
			// get the file path
			String toPath = cache.getPath(fromUri);

			// check if file exists
			File file = new File(toPath);
			if (file.exists())
			{
				// set status in the cache
				cache.setStatus(fromUri, CacheItem.CacheState.READY);
				// broadcast that the file is already in cache
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				broadcastManager.sendBroadcast(intent);
				return true;
			}
		}

		if (!ConnectivityChecker.isConnected())
			return false;

		// show download notification
		android.app.Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();

		// The counter is raised before entering the foreground. The isDownloading check at the top
		// keeps one key from being counted twice while it is tracked.
		activeDownloads++;

		// Uses the same notification id as the PROGRESS handler, so progress updates replace this
		// notification instead of adding another.
		startForeground(R.id.audio_download_notification, notification);

		cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

		// create download directory
		File folder = new File(cache.getDirectory());
		folder.mkdirs();

		// The target path is stored before the downloader starts, so getPath reports it while the
		// download runs.
		String toPath = cache.buildPath(fromUri);
		cache.setPath(fromUri, toPath);

		// call FileDownloader service for the download
		Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(fromUri));
		intent.putExtra(AudioCacheService.EXTRA_ACCEPT_HEADER, "audio/*");
		intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
		// Tags the download with the cache file that is current now. The receiver compares this
		// tag with currentFile when the result arrives, which may be after a file switch.
		intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
		intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
		intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
		ArrayList<String> list = new ArrayList<>();
		list.add("text/html");
		intent.putStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES, list);
		startService(intent);

		// Tracked only after the downloader has been started. From here isDownloading is true, and
		// repeated calls return early.
		trackDownload(fromUri);

		return true;
	}

	public boolean downloadFile(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * Sends a cancel only for keys in QUEUED or DOWNLOADING. The status is not changed here; the
	 * downloader's CANCELLED broadcast does that in FileDownloaderReceiver.
	 */
	public void cancelDownload(final String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0)
		{
			final CacheItem.CacheState state = cache.getStatus(fromUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.mivorio.dev405493.app925706.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
				intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}
		}
	}

	boolean isDownloading(String fromUri)
	{
		return downloadingSet != null && fromUri != null && downloadingSet.contains(fromUri);
	}

	/**
	 * Requires a map, a non-empty key, a connection and a cached item, else returns false. When
	 * those hold, it returns true even if the path is empty. A present file is deleted in the
	 * background and the result is reported later by broadcast. A missing file only has its flags
	 * reset, with no broadcast.
	 */
	public boolean deleteCachedFile(final String key)
	{
		if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isConnected() && cache.isCached(key))
		{
			// get file path
			final String filePath = cache.getPath(key);
			if (filePath != null && filePath.length() > 0)
			{
				// check if exists
				final File file = new File(filePath);
				if (file.exists())
				{
					// create and execute file delete task
					FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
					{
						@Override
						public final void onFileDeleted(boolean status)
						{
							if (status)
							{
								// remove cached status
								cache.setCached(key, false);
								// set status in the cache
								cache.setStatus(key, CacheItem.CacheState.READY);

								// broadcast delete status
								broadcastDeleted(key, filePath);
							}
							else // couldn't delete file
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					// start async task for deleting the file
					delTask.execute(filePath);
				}
				else
				{
					// remove cached status
					cache.setCached(key, false);
					// set status in the cache
					cache.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map.
	 */
	public CacheItem getItem(String fromUri)
	{
		if (cache != null)
			return cache.getItem(fromUri);
		return CacheItem.empty();
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		// Broadcast delete status
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Like the other lookups, returns false (or an empty path in getCachePath) when no map exists.
	 */
	public boolean isTracked(String fromUri)
	{
		if (cache != null)
			return cache.hasItem(fromUri);
		return false;
	}

	public boolean isInCache(String fromUri)
	{
		if (cache != null)
			return cache.isCached(fromUri);
		return false;
	}

	public String getCachePath(String fromUri)
	{
		if (cache != null)
			return cache.getPath(fromUri);
		else
			return "";
	}

	void broadcastLoaded(String fileName)
	{
		// broadcast loading complete
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts loading another cache file in merge mode, unless it is the current file or is flagged
	 * as not found. The loader receiver then merges the current items into that file's map and
	 * makes it current under currentFile's name. It also deletes the old file and flags it, so
	 * this method skips it next time.
	 */
	public void startMerge(String fileName)
	{
		if (fileName.length() > 0)
		{
			boolean notFound = false;

			// check if we have marked this file as not found
			if (fileName.length() > 0)
			{
				// use internal preferences
				SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
				if (sp != null)
					notFound = sp.getBoolean(PREFERENCES_PREFIX_NOTFOUND + fileName, false);
			}

			if (!notFound && !fileName.equals(currentFile))
			{
				// start loading the cache file
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	void broadcastCancelled(String fileName)
	{
		// broadcast cancel
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries a message plus the affected key or file under the FILE
	 * extra.
	 */
	void broadcastErrorMessage(String fileName, String errorMessage)
	{
		// broadcast error message
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra("com.mivorio.dev405493.app925706.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handles three cases. The same file is a no-op. With no current file, the new one is adopted
	 * with a forced merge, so items gathered before any selection carry over. Otherwise the
	 * current map is registered and saved under its own name, and the new file is adopted without
	 * merging.
	 */
	public void selectFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (cache != null)
			{
				if (fileName.equals(currentFile))
					return; // we have the file cache loaded already

				if (currentFile == null || currentFile.length() <= 0)
				{
					setCurrentFile(fileName, true);
					return;
				}

				// save last cache changes
				registerCache(currentFile, cache);
				// save current cache
				saveCurrentFile(currentFile);
			}

			// Reached directly when cache is null, in which case no save happens before the
			// switch.
			setCurrentFile(fileName, false);
		}
	}

	/**
	 * Sets up broadcasting and the notification channel, makes sure a usable map has the status
	 * listener, and registers receivers for downloader, saver, loader and updater results. Each
	 * receiver is registered only if not already present. Registering the saver and loader
	 * receivers resets the pending save and loading names.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// get the local broadcast manager
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Create the NotificationChannel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			// Register the channel with the system
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// create cache map
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(deleteCallback);
		// set listener to our listener method
		cache.statusListener = broadcastingListener;

		if (mDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mDownloaderReceiver = new FileDownloaderReceiver();
			if (mDownloaderReceiver != null)
				broadcastManager.registerReceiver(mDownloaderReceiver, intentFilter);
		}

		if (mSaverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mSaverReceiver = new AudioCacheSaverReceiver();
			if (mSaverReceiver != null)
			{
				broadcastManager.registerReceiver(mSaverReceiver, intentFilter);
				pendingSaveFile = "";
			}
		}

		if (mLoaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mLoaderReceiver = new AudioCacheLoaderReceiver();
			if (mLoaderReceiver != null)
			{
				broadcastManager.registerReceiver(mLoaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if (mUpdaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mUpdaterReceiver = new AudioCacheUpdaterReceiver();
			if (mUpdaterReceiver != null)
				broadcastManager.registerReceiver(mUpdaterReceiver, intentFilter);
		}
	}

	/**
	 * Intents are dispatched by exact action name. START_NOT_STICKY means the system does not
	 * recreate the service to redeliver these intents after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();

		if (action.equals(ACTION_START))
		{
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			// With no name, the current file is used. With ONLY_IF_CHANGED, the save is skipped
			// when no status change is newer than the last save. Either way the current map is
			// saved under the resulting name.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges())
				saveCurrentFile(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			// Uses the same fallback to currentFile. startLoading then ignores an empty name or
			// the file already loading.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			startLoading(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			// Missing boolean extras default to false, so a bare DOWNLOAD intent neither
			// overwrites nor autoplays.
			PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), pendingIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			// Deletion runs through deleteCachedFile, so it needs a connection and a cached key.
			deleteCachedFile(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returning true asks Android to call onRebind when clients bind again after all have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are removed first, so no helper result is delivered during teardown. The save that
	 * follows registers the map, so the saver can still find it by name after this instance is
	 * gone. Then the map's callbacks are detached and cache is cleared.
	 */
	@Override
	public void onDestroy()
	{
		// De-register FileDownloaderReceiver
		if (mDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(mDownloaderReceiver);
			mDownloaderReceiver = null;
		}

		// De-register AudioCacheSaverReceiver
		if (mSaverReceiver != null)
		{
			broadcastManager.unregisterReceiver(mSaverReceiver);
			mSaverReceiver = null;
			pendingSaveFile = "";
		}

		// De-register AudioCacheLoaderReceiver
		if (mLoaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(mLoaderReceiver);
			mLoaderReceiver = null;
			loadingFile = "";
		}

		// De-register AudioCacheUpdaterReceiver
		if (mUpdaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(mUpdaterReceiver);
			mUpdaterReceiver = null;
		}

		// save cache if changed
		saveIfChanged();

		// set listener to null
		if (cache != null)
		{
			cache.statusListener = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	/**
	 * activeFile is true when the broadcast names the current cache file. For other files, a
	 * result is applied to the current map only if that map already holds the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
			boolean activeFile = filename != null && filename.equals(currentFile);

			if ("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// only update cache if this file is in the cache
					if (!activeFile && !cache.hasItem(fromUri))
						return;

					String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

					// set status in the cache
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

					// Tracking here makes isDownloading true for the key even if the download did
					// not start in download() of this instance, so a later download() call for it
					// returns early.
					trackDownload(fromUri);

					// broadcast that the file is now downloading
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
					downloadingIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if ("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// only update cache if this file is in the cache
					if (activeFile || cache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

						// set cached flag in the cache
						cache.setCached(fromUri, true);
						// set status in the cache
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						// start playing
						if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
						{
							PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null)
								try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
						}

						// Whether to lower the counter is decided before the key is removed,
						// because isDownloading is false afterwards.
						boolean active = activeFile || isDownloading(fromUri);
						if (downloadingSet != null)
						{
							downloadingSet.remove(fromUri);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}
						broadcastDownloaded(fromUri, toPath);

						// Only counted downloads lower the counter. At zero the map is saved if
						// changed, and stopForeground(true) also removes the notification.
						if (active)
						{
							// decrement active download count
							activeDownloads--;

							// this was the last download, stop the service
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// save cache if it has changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// the download belongs to another cache file: let the updater record it there
					if (!activeFile)
					{
						String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0)
						{
							Intent updaterIntent = new Intent("com.mivorio.dev405493.app925706.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras());
							updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
							updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (activeFile || cache.hasItem(fromUri))
					{
						// Byte counts are cast to int for setProgress, so values above 2147483647
						// bytes wrap.
						long progressBytes = intent.getLongExtra("com.mivorio.dev405493.app925706.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev405493.app925706.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

						// show only the file name of the target path
						String fileName = "";
						if (toPath != null)
						{
							fileName = toPath;
							int index = fileName.lastIndexOf('/');
							if (index < 0)
								index = fileName.lastIndexOf('\\');
							if (index >= 0)
								fileName = fileName.substring(index + 1);
						}

						android.app.Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// For a key the current map holds, or any key tagged with the current file, the status
			// becomes CANCELLED. The counter drops only for a tracked key or one tagged with the
			// current file.
			if ("com.mivorio.dev405493.app925706.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (activeFile || cache.hasItem(fromUri))
					{
						// set status in the cache
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

						// decrement active download count
						if ((activeFile || isDownloading(fromUri)))
						{
							if (downloadingSet != null)
							{
								downloadingSet.remove(fromUri);
								if (downloadingSet.isEmpty())
									downloadingSet = null;
							}
							activeDownloads--;
							// this was the last download, stop the service
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// save cache if it has changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (activeFile || cache.hasItem(fromUri)) // only update cache if this file is in the cache
					{
						// set status in the cache
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
						// A downloader message is passed on without a FILE extra. Without a
						// message, broadcastError sends a bare ERROR with an empty FILE.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();

						// decrement active download count
						if ((activeFile || isDownloading(fromUri)))
						{
							if (downloadingSet != null)
							{
								downloadingSet.remove(fromUri);
								if (downloadingSet.isEmpty())
									downloadingSet = null;
							}
							activeDownloads--;
							// this was the last download, stop the service
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Results for any name other than pendingSaveFile are ignored. SAVED, CANCELLED and ERROR each
	 * clear the pending name and then start a load that was waiting. Only SAVED advances
	 * lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// the cache file has been saved
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// the save holds the changes made before it started
					lastSaveTime = saveStartTime;
					// broadcast cache save
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev405493.app925706.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					pendingSaveFile = "";
					// start a load that waited for the save
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoading(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// the cache file save has been cancelled
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// broadcast cache save cancelled
					broadcastCancelled(filename);

					pendingSaveFile = "";
					// start a load that waited for the save
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoading(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// the cache file could not be saved
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(pendingSaveFile))
				{
					// broadcast cache save error
					broadcastError();

					pendingSaveFile = "";
					// start a load that waited for the save
					if (pendingLoadFile != null && pendingLoadFile.length() > 0)
					{
						startLoading(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles plain loads of the current file and merge loads started by startMerge, told apart by
	 * EXTRA_MERGE_AND_DELETE.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// the cache file has been loaded
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					// In merge mode, the other file's map from the registry receives the current
					// items and becomes current under currentFile's name. The other file is
					// deleted, flagged and dropped from the registry. Stamping lastChangeTime
					// makes the merged map count as unsaved. A file equal to currentFile, or one
					// without a registered map, is left alone.
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
					{
						if (filename.length() > 0 && !filename.equals(currentFile))
						{
							// find the file cache.
							AudioCacheMap map = getCache(filename);
							if (map != null)
							{
								// set our listeners in the map being merged
								map.deleteCallback = deleteCallback;
								map.statusListener = broadcastingListener;
								// merge new
								if (map != cache && cache != null)
									map.mergeFrom(cache); // copy cache items to the new one
								// set the current cache pointer
								cache = map;
								// overwrite old map with new
								registerCache(currentFile, cache);

								// get filename
								File fileToDelete = getFileStreamPath(filename);
								// delete old, now useless cache file
								final String filepath = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists())
								{
									// create and execute file delete task
									FileDeleteTask delTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
									{
										@Override
										public final void onFileDeleted(boolean status)
										{
											// the result is ignored
										}
									});
									delTask.execute(filepath);
								}
								// mark that the file is not found
								markNotFound(AudioCacheService.this, filename);
								// remove old cache map
								if (filename.length() > 0 && cacheMaps != null)
									cacheMaps.remove(filename);

								// save time of the last change
								lastChangeTime = System.currentTimeMillis();

								// broadcast finish loading
								broadcastLoaded(filename);
								return;
							}
						}
					}
					else
					{
						// A plain load counts only for the current file. The forced setCurrentFile
						// merges items gathered during loading into the loaded map when the
						// registry holds a different one. Stamping lastChangeTime makes the
						// resulting state count as unsaved.
						if (filename.equals(currentFile))
						{
							// do the selection
							setCurrentFile(filename, true);

							if (filename.equals(pendingLoadFile)) // clear pending loading as it has been loaded
								pendingLoadFile = "";

							// save time of the last change
							lastChangeTime = System.currentTimeMillis();

							// broadcast finish loading
							broadcastLoaded(filename);

							loadingFile = "";
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// the cache loading has been cancelled
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only a cancel for the file currently loading is reported and clears loadingFile.
				if (filename != null && filename.equals(loadingFile))
				{
					// broadcast loading cancelled
					broadcastCancelled(filename);

					loadingFile = "";
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// For a merge, a missing file is flagged so startMerge will not try it again. For
				// a plain load, an ERROR goes out only when the missing file is the one in
				// loadingFile.
				if (merge)
				{
					// mark that the file is not found
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFile)) // if we are loading the specified file currently
					{
						// signal error
						broadcastError();

						loadingFile = "";
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// the cache could not be loaded
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are dropped without a broadcast. A plain load error is
				// reported only for the file in loadingFile.
				if (!merge)
				{
					if (filename != null && filename.equals(loadingFile)) // if we are loading the specified file currently
					{
						// signal error
						broadcastError();

						loadingFile = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		// Tracks downloads handed over to the updater and stops the
		// foreground state after the last one has finished.

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The autoplay intent, if any, is sent whether or not the key is tracked. The key is
			// still tracked only when the downloader receiver skipped its own handling because the
			// current map lacked the key. In that case this result untracks it and lowers the
			// counter.
			if ("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key;
				key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

					// auto start
					if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
					{
						// start playing
						PendingIntent pendingIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null)
							try { pendingIntent.send(); } catch (PendingIntent.CanceledException e) { }
					}

					if (isDownloading(key))
					{
						// remove from "downloading" set
						if (downloadingSet != null)
						{
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						// broadcast that the file has been added successfully
						broadcastDownloaded(key, path);

						// decrement download count
						activeDownloads--;

						// stop foreground after last download
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// save cache if it has changed
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// broadcast that the file has been added successfully
						broadcastDownloaded(key, path);
					}
				}
				return;
			}

			// CANCELLED, like ERROR below, only untracks the key and lowers the counter, with no
			// broadcast to clients.
			if ("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					// remove from "downloading" set
					if (isDownloading(key))
					{
						if (downloadingSet != null)
						{
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						// decrement active download count
						activeDownloads--;

						// stop foreground after last download
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// save cache if it has changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				return;
			}

			if ("com.mivorio.dev405493.app925706.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Remove the file from the downloadingSet and
				// decrement the active download counter
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if (key != null && key.length() > 0)
				{
					// remove from "downloading" set
					if (isDownloading(key))
					{
						if (downloadingSet != null)
						{
							downloadingSet.remove(key);
							if (downloadingSet.isEmpty())
								downloadingSet = null;
						}

						// decrement active download count
						activeDownloads--;

						// stop foreground after last download
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							// save cache if it has changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
