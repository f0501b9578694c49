/*
 * Runs playlist load, expand, save and cancel requests as intents on the IntentService worker
 * thread, one at a time. Each step records a PlaylistStatus in a field and in SharedPreferences,
 * so other components can poll progress through the static readStatus helpers without binding to
 * the service. Results and failures go out as local broadcasts carrying the filename, playlist id
 * or status. The static currentPlaylist is shared across service instances; a successful load or
 * expand replaces it, and expand and save read it. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag and stop the loader or expander while a queued request is still running.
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

public class Audio491525_PlaylistManager extends IntentService
{
  /**
   * Static so it survives between service instances; setCurrentPlaylist lets other code seed it
   * before an EXPAND or SAVE.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set from the main thread by CANCEL and read on the worker thread, hence volatile; nothing
   * clears it for the rest of this service instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
   * is accepted.
   */
  static Intent createLoadIntent(Context ctx, String filename)
  {
    Intent content = new Intent("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.LOAD", null, ctx, Audio491525_PlaylistManager.class);
    content.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", filename);
    content.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return content;
  }

  public Audio491525_PlaylistManager()
  {
    super("Audio491525_PlaylistManager");
  }

  /**
   * Returns the playlist only on success, after writing FRESH and handing it to AudioService.
   * Every other path returns null: after ERROR_LOADING, STALE or NOT_FOUND, or with no new status
   * when the loader was cancelled. onHandleIntent reads this.status to explain the null.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    this.loader = new Playlist.PlaylistLoader();
    // This local shadows the static field; the static currentPlaylist is only replaced by
    // onHandleIntent.
    Playlist currentPlaylist = null;

    if (this.loader != null)
      try {
        // The time is taken before loading, so slow file reads do not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A file that holds no playlist is an error, as a file that can't be read is.
        if (this.loader.hasFailed()) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        // Cancel returns without writing a status, and onHandleIntent then reports
        // CANCELLED_LOADING.
        if (this.loader.isCancelled())
          return currentPlaylist;

        if (this.loader.hasFailed()) {
          return currentPlaylist;
        }
        long age = now - this.loader.timestamp;
        // Example: now 10000, timestamp 4000 gives age 6000; with maxAgeMillis 5000 it is STALE. A
        // negative age, meaning a timestamp in the future, is also treated as stale.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
          writeStatus(PlaylistStatus.STALE);
          return null;
        }
        currentPlaylist = this.loader.getPlaylist(this);
        writeStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(currentPlaylist);
        return currentPlaylist; 
        } catch(FileNotFoundException fnfe) {
            writeStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException error)
        {
            error.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
      
    return currentPlaylist;
  }
  /**
   * Reads the status persisted by writeStatus, so it works from any component even when the
   * service is not running. It returns UNKNOWN when no status was ever written, and valueOf throws
   * if the stored text is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE, and the file name must match the one in writeStatus.
    SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return "com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the save and ends in ERROR_SAVING with an
   * ERROR broadcast, as an IOException does. Success writes SAVED and broadcasts PLAYLIST_SAVED
   * with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      writeStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader == null)
        return;
      try {
        this.loader.save(this, filename);
        writeStatus(PlaylistStatus.SAVED);

        Intent notice = new Intent();
        notice.setAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_SAVED");
        notice.addCategory("android.intent.category.DEFAULT");
        notice.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(notice);
        return;
      } catch (IOException error) {
        error.printStackTrace();
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The field is set first so that a broadcastError in the same handler reports this status.
   * commit writes synchronously, so readStatus sees the new value once this returns.
   */
  private void writeStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager", 0);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * STATUS is always attached; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent error = new Intent();
    error.setAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.ERROR");
    error.addCategory("android.intent.category.DEFAULT");
    error.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      error.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      error.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(error);
  }
  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  static boolean isExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // broadcastManager must exist before any handler sends a broadcast; onCreate runs before
    // onStartCommand and onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader running a save is left alone so the file write is not cut off; only a pending or
    // running load is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && 
      (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      String filename;
      if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.LOAD".equals(action)) {
        writeStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME");
        // One day is the default when the extra is absent; createLoadIntent always sends 0
        // instead.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // An empty or missing filename fails at once without touching the file system.
        if ((filename == null) || ("".equals(filename))) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist newList = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after loadPlaylist returns, because CANCEL can arrive while it
          // runs; it takes priority over any loaded result.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            writeStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newList != null) {
            if (newList != null) {
              Intent playlist = new Intent();
              playlist.setAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_LOADED");
              playlist.addCategory("android.intent.category.DEFAULT");
              // The shared playlist is replaced only after a successful, uncancelled load.
              currentPlaylist = newList;
              playlist.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", filename);
              playlist.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID", newList.id);
              this.broadcastManager.sendBroadcast(playlist);
            }
          }
          else {
            // STATUS carries the reason loadPlaylist recorded: STALE, NOT_FOUND or ERROR_LOADING.
            Intent error = new Intent();
            error.setAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            error.addCategory("android.intent.category.DEFAULT");
            error.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS", this.status.name());
            error.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(error); 
         }
        }
      }
      else if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.EXPAND".equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        // Expansion works from the shared playlist, so a LOAD must have succeeded or
        // setCurrentPlaylist been called before EXPAND.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String playlistId = playlist.id;
          
          Playlist newList = null;
          int fileRes = intent.getIntExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesRes = intent.getIntExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descsRes = intent.getIntExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesRes = intent.getIntExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME");
          // Saving needs both the flag and a non-empty filename; a null filename passes this test,
          // but savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
          // A CANCEL received earlier in this instance stops expansion before any resources are
          // read.
          if (this.cancelled) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          }
          else if (playlist != null) {
            Resources r = getResources();
            if (r != null) {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (this.expander != null) {
                String[] files = r.getStringArray(fileRes);
                String[] titles = r.getStringArray(titlesRes);
                String[] descs = r.getStringArray(descsRes);
                String[] trackTypes = r.getStringArray(trackTypesRes);

                // The expander starts from the current playlist's metadata. The tracks come
                // from the resource arrays passed to addTracks.
                this.expander.description = playlist.description;
                this.expander.author = playlist.author;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.link = playlist.link;
                
                newList = this.expander.addTracks(files, titles, descs, trackTypes).build();
              }
            }
          }
          // A cancel during addTracks or build takes priority over any list it produced.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newList != null) {
            writeStatus(PlaylistStatus.EXPANDED);

            // AudioService gets the expanded playlist; currentPlaylist is replaced below.
            AudioService.onPlaylistExpanded(newList);
            if (newList != null) {
              Intent newPlaylist = new Intent();
              newPlaylist.setAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              newPlaylist.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = newList;
              newPlaylist.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.PLAYLIST_ID", newList.id);
              this.broadcastManager.sendBroadcast(newPlaylist);
            }
            // The save writes the expanded list, moving the status from EXPANDED to SAVING and
            // then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(newList, filename);
            }
          } else if (!this.cancelled) {
            // Reached when no list was built and no cancel was flagged; when cancelled was set,
            // the CANCELLED_EXPANDING status written above stands.
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No current playlist, so the error carries neither filename nor playlist id.
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else {
        if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.SAVE".equals(action)) {
          // SAVING is written before savePlaylist runs, so pollers see it even when validation
          // then fails.
          writeStatus(PlaylistStatus.SAVING);
          savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME"));
          return;
        }if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.CANCEL".equals(action))
          return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      // CANCEL is handled here, before the intent is queued, because the worker thread may still
      // be busy with an earlier request.
      if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelled = true;
        if (this.loader != null) {
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
          this.expander.cancel();
        }
        // stopSelf leads to onDestroy, which also cancels any pending or running loader or
        // expander.
        stopSelf();
      }
    }

    // The CANCEL intent is still queued, and onHandleIntent then returns without doing anything
    // for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
