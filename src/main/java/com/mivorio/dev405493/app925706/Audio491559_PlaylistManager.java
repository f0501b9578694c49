/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is kept both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is* helpers. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A loaded or expanded playlist
 * becomes the static currentPlaylist after AudioService is told of it. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the running loader or expander; onDestroy
 * cancels them too unless a save is under way.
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

public class Audio491559_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last writeStatus call; broadcastError and the NOT_LOADED broadcast read it, so
	 * writeStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Replaced for each request and kept in a field so onStartCommand and onDestroy can reach the
	 * running loader or expander from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance; ACTION_EXPAND and ACTION_SAVE work on it, so a
	 * load or setCurrentPlaylist must come first.
	 */
	private static Playlist currentPlaylist;
	
	// ACTION and EXTRA_* constants
	private static final String ACTION_PREFIX = "com.mivorio.dev405493.app925706.Audio491559.PlaylistManager."; 
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries PlaylistStatus.name(); a receiver turns it back with PlaylistStatus.valueOf.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	// Shared preferences names
	private static final String PREFS_NAME = "com.mivorio.dev405493.app925706.Audio491559.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
     * Constructor.
     */
    public Audio491559_PlaylistManager() {
        super("Audio491559_PlaylistManager");
    }
    
    // Creates an Intent for loading the specified filename as the new current playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio491559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, unlike the 24 hour default used
        // when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    // Attempts to load a playlist from the specified filename.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	        try {
	        	// Taken before loading, so the age is measured from the start of the load.
	        	long now = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	// A file that holds no playlist is an error, as a file that can't be read is.
	        	if (loader.hasFailed()) {
	        		writeStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	        	if (!loader.isCancelled() && !loader.hasFailed()) {
	        		// Example: with maxAgeMillisecs 86,400,000 and a timestamp 7,200,000 ms before
	        		// now, age is 7,200,000, within range, so FRESH; a timestamp after now gives a
	        		// negative age and STALE unless the max age is 0 or less.
	        		long age = now - loader.timestamp;
	        		if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
	        			playlist = loader.getPlaylist(this);
		                writeStatus(PlaylistStatus.FRESH);
		                // AudioService gets the playlist here, before onHandleIntent makes it
		                // currentPlaylist and broadcasts it.
		                AudioService.onPlaylistLoaded(playlist);
		        	} else {
		        		writeStatus(PlaylistStatus.STALE);
		        	}
	        	} 
	        } catch (FileNotFoundException fne) {
	            // Caught before IOException because FileNotFoundException is its subclass, so a
	            // missing file gets NOT_FOUND rather than ERROR_LOADING.
	            writeStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	            writeStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        // This is null on stale, not found, I/O error, cancel or loader failure.
        return playlist;
    }
	
    // Reads the current status of the playlist manager.
	static PlaylistStatus readStatus(ContextWrapper context) {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	// valueOf throws IllegalArgumentException for a string that is not a constant name;
        	// writeStatus stores only name() values.
        	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
    	return status;
    }
        
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			// Stored in the loader field while status is SAVING, which onDestroy checks before
			// cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					
			        Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_SAVED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            i.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(i);
					// Returning here skips the error path below, which is reached on bad input or
					// an IOException.
					return;
				} catch (IOException ioe) { 
					ioe.printStackTrace();
				}
			} else {
				return;
			}
		}

        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
	}
	
	// Writes the current status of the playlist manager.
	private void writeStatus(PlaylistStatus status) {
		// The field is set first so broadcastError reports this status even if the preferences are
		// not written.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an error Intent carrying the current status.
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);  	    		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus runStatus = readStatus(context);
    	return (runStatus == PlaylistStatus.EXPANDING);
	
	}
	
	static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus runStatus = readStatus(context);
    	// EXPANDING counts as loading, and also as saving below, so both checks are true during an
    	// expand.
    	return (runStatus == PlaylistStatus.LOADING ||
    		   runStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus runStatus = readStatus(context);
    	return (runStatus == PlaylistStatus.SAVING ||
    		   runStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// While a save runs the loader is left alone; the expander is cancelled regardless of
		// status.
		if (status != PlaylistStatus.SAVING) {
			if (loader!= null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	    
	// Handles the requested action on the worker thread.
	@Override
    protected void onHandleIntent(Intent intent) {
        String action = null;
        
        if (intent != null) {
          	action = intent.getAction();
        } else {
        	return;
        }
        
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is written before the filename check, so an empty filename moves LOADING to
        	// ERROR_LOADING.
        	writeStatus(PlaylistStatus.LOADING);
        	
        	// Load a playlist from a file.
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// 24 * 60 * 60 * 1000 = 86,400,000 ms.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default 24 hours.
        	if (filename != null && !"".equals(filename)) {
	            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	            // Any of the three cancel signals wins over a loaded playlist and is reported as
	            // CANCELLED_LOADING.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	writeStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;	            	
	            } else if (playlist != null) {
		            if (playlist != null) {
		                Intent i = new Intent();
			            i.setAction(BROADCAST_PLAYLIST_LOADED);
			            i.addCategory(Intent.CATEGORY_DEFAULT);
			            // Replaced before the broadcast, so receivers calling getCurrentPlaylist
			            // see the new playlist.
			            currentPlaylist = playlist;
			            i.putExtra(EXTRA_FILENAME, filename);
			            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            broadcaster.sendBroadcast(i);
		            }
	            } else {
			        Intent i = new Intent();
		            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set in loadPlaylist.
		            i.putExtra(EXTRA_STATUS, status.name());
		            i.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(i);
	            }
        	} else {
        		writeStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	
        } else if (ACTION_EXPAND.equals(action)) {
        	writeStatus(PlaylistStatus.EXPANDING);

        	// Expand the current playlist with tracks from resource arrays.
        	Playlist expandedPlaylist = null;
        	// Taken once so the whole expansion works on one playlist even if the static field is
        	// replaced meanwhile.
        	final Playlist oldPlaylist = currentPlaylist;
        	String oldPlaylistId = null;
        	if (oldPlaylist != null) {
        		oldPlaylistId = oldPlaylist.id; // Used in the error broadcasts below.
        	} else {
        		writeStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
            // All four ids must name string arrays; getStringArray throws
            // Resources.NotFoundException for an id that does not exist, such as the default 0.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving needs the extra set to true and a non-empty filename; a null filename passes
        	// this test but savePlaylist then rejects it with ERROR_SAVING.
        	boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
        	if (cancelled) {
        		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, oldPlaylist.id);
        	} else if (oldPlaylist != null) {
        		final Resources resources = getResources();
        		if (resources != null) {
        			// The expander starts from the old playlist's id and name.
        			expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	        		if (expander != null) {
			    		final String[] files = resources.getStringArray(filesResId);
			    		final String[] titles = resources.getStringArray(titlesResId);
			    		final String[] descriptions = resources.getStringArray(descriptionsResId);
			    		final String[] trackTypes = resources.getStringArray(trackTypesResId);
			    		// Repeat mode, shuffle mode and index are copied, so playback continues
			    		// where it was.
			    		expander.repeatMode = oldPlaylist.repeatMode;
			    		expander.currentIndex = oldPlaylist.currentIndex;
			    		expander.shuffleMode = oldPlaylist.shuffleMode;
			    		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        		}
        		}
        	} 
        	
        	// A cancel during expansion discards the result and reports the old playlist id.
        	if (expander != null && expander.isCancelled()) {
        		writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, oldPlaylistId);
        		return;
        	} else if (expandedPlaylist != null) {
        		writeStatus(PlaylistStatus.EXPANDED);
	        	// AudioService receives the expanded playlist before currentPlaylist is replaced.
	        	AudioService.onPlaylistExpanded(expandedPlaylist);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced after AudioService is notified and before the broadcast.
                currentPlaylist = expandedPlaylist;
                i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(i);
                if (save) {
                	// Saving runs after the EXPANDED broadcast, so status goes on from EXPANDED to
                	// SAVING and then SAVED or ERROR_SAVING.
                	savePlaylist(expandedPlaylist, filename);
                }
            } else if (!cancelled) {
            	writeStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, oldPlaylistId);
            }
        	
            
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist writes SAVING again when its input is valid.
        	writeStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);        	
        	
        	
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// This runs on the main thread as soon as the cancel arrives, instead of waiting
	        	// behind queued work on the worker thread.
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	stopSelf();
	        }
	    }
	    // The super call still queues the intent, so ACTION_CANCEL also reaches onHandleIntent,
	    // where nothing more is done.
	    return super.onStartCommand(intent, flags, startId);
	}
}
