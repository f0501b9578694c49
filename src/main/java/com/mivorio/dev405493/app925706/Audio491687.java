/*
 * Runs a playlist screen for audio tracks. It binds to AudioService for playback and to
 * AudioCacheService for downloads, shows the playlist in a RecyclerView, and mirrors the playback
 * state in play/pause buttons, a seek bar, two time labels and a title line. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded and
 * expanded by Audio491687_PlaylistManager, whose results come back as local broadcasts. Receivers
 * and both service bindings are set up in onStart and released in onStop, so most methods first
 * check audioService and cacheService for null. Shuffle and repeat modes are stored in a shared
 * preferences file and applied to both this screen's playlist and the service's playlist.
 */
package com.mivorio.dev405493.app925706;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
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
 * Serves as the click listener for every control button and as the adapter's track-click and
 * context-menu listener, so all row and button input arrives in this class.
 */
public class Audio491687 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances and read only by isParentReachable.
     */
    private static MivorioActivity.AppInfo appInfo = new MivorioActivity.AppInfo();
    // Dialog id of the track info dialog
    static final int DIALOG_TRACK_INFO = 2;
    // Dialog id of the progress dialog shown while track info is loaded
    static final int DIALOG_PROGRESS = 3;
    /**
     * Last text passed to setTrackTitleText. The receivers compare it with the no_track string to
     * decide whether a stop should blank the title, and it is saved and restored across
     * recreation.
     */
    private String statusText;
    private TextView trackTitleView;
    private PlaylistManagerReceiver playlistReceiver;

    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    /**
     * True when the playlist comes from the playlist manager service instead of being built
     * inline. It controls the reload in onRestart and the save in onStop, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * autoPlayPending asks for track 0 to start once both the playlist and the service are ready;
     * onCreate sets it only on a fresh launch that did not come from a notification.
     * configurationRetained is set in onRetainCustomNonConfigurationInstance and cleared in
     * onPause.
     */
    private boolean autoPlayPending, configurationRetained;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private boolean cacheBound;
    private CacheChangeListener cacheHelper;

    /**
     * -1 means not resolved yet; onCreate fills it from ShareDefaults.resolve, and the share paths
     * use it for the fallback text.
     */
    int appLabelResId = -1;
    /**
     * Ringtone request waiting on a permission answer; -1 in both fields means none. The type is
     * the menu group (1, 2 or 3), not the value later passed to setRingtoneOfType.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaybackType playerType = PlaybackType.STREAM;
    /**
     * A single Toast that is reused, so a new mode message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarColors replaces both, and the shuffle and repeat icons
     * choose between them by mode.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends the uri
     * for remote items, and wraps the result in the listening_to string. For example, title "Song"
     * with an empty artist, album "LP" and year "1999" gives "Song (LP, 1999)". With no title only
     * the uri is used, and a null item passes an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String msg = "";
        if(item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String yearString = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = yearString != null && yearString.length() > 0;
                // The bracket is added only if at least one of artist, album or year is non-empty;
                // the nested branches place the ", " separators only between parts that exist.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + yearString;
                        }
                    } else {
                        if (haveAlbum) {
                            title += album;
                            if (haveYear) {
                                title += ", " + yearString;
                            }
                        } else if (haveYear) {
                            title += yearString;
                        }
                    }
                    title += ")";
                }
                msg = title;
                // Remote items also get their uri, separated from the title text by a space.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg = msg + " ";
                    }
                    msg = msg + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    @Override
    public void onTrackClicked(int index) {
        // A negative index means no row was hit, so the click is ignored.
        if(index < 0) {
            return;
        }
        playTrackAt(index);
        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Used when Settings.System.canWrite reports false. It remembers the request, asks through a
     * dialog, and on OK opens the system write-settings screen for this package with request code
     * 50. onActivityResult then retries setRingtoneWithPermission with the remembered values.
     * Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri has to name this app's own package, or the settings
                        // screen opens for a different app.
                        intent.setData(Uri.parse("package:com.mivorio.dev405493.app925706"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Second gate after the write-settings check: it needs WRITE_EXTERNAL_STORAGE. Without it, the
     * method either shows a rationale dialog first or asks directly, using the menu type (1, 2 or
     * 3) as the request code so that onRequestPermissionsResult knows which sound to set. With the
     * permission held it sets the sound at once and clears the pending request.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;
        // checkSelfPermission returns 0 (PackageManager.PERMISSION_GRANTED) when the permission is
        // held, so any other value leads to a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the type stored on entry, so it
                                // becomes the request code that onRequestPermissionsResult
                                // switches on.
                                ActivityCompat.requestPermissions(Audio491687.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Menu types 1, 2 and 3 become 1, 2 and 4, the values getRingtoneTypeName names ringtone,
        // notification sound and alarm sound. Any other type does nothing here but still clears
        // the pending request.
        switch (type) {
            case 1:
                setRingtoneOfType(position, 1);
                break;
            case 2:
                setRingtoneOfType(position, 2);
                break;
            case 3:
                setRingtoneOfType(position, 4);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved json playlist. maxAge is sent as
     * milliseconds: onCreate passes 0 while a track info dialog is open or being fetched, and
     * 86400000 (one day) otherwise. The outcome reaches PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager" + ".action.LOAD", null, this, Audio491687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev405493.app925706" + ".PlaylistManager.extra.FILENAME","Audio491687_playlist.json");
        intent.putExtra("com.mivorio.dev405493.app925706" + ".PlaylistManager.extra.MAX_AGE_MILLISECS",maxAge);
        startService(intent);
    }

    /**
     * Applies playback broadcasts from the audio service to the controls. Every broadcast is
     * ignored while the service holds a playlist other than this screen's, so playback started
     * elsewhere does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) return;
            if ("com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE",0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        break;
                    // A new track is starting: show its title and reset the seek bar and clock to
                    // zero before position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeLabel();
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker flashes the time label for as long as playback stays paused;
                        // showCurrentTimeLabel in the other states stops it.
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it may have to be looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeLabel();
                        // The title is blanked only when it does not already read no_track, so
                        // that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // All rows are redrawn so they reflect the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets to the service's duration.
                    int position = intent.getIntExtra("com.mivorio.dev405493.app925706.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, new text is replaced by
                // "" unless the label already shows no_track, which matches the Stopped branch
                // above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev405493.app925706.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles results from the playlist manager service. A loaded or expanded playlist replaces
     * the current one, keeps the stored shuffle and repeat modes, and goes to the audio service.
     * NOT_LOADED starts an expansion from resources, and an expansion error stops the refresh
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean shouldPlay;
            if ("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: it is true when the service
                // holds no list or the same list as the old one. It only decides whether the new
                // copy is handed to the service; nothing here starts playback.
                shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager keeps its result in a static holder, which is read here.
                newPlaylist = Audio491687_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // Modes come from the mode preferences, not from the file, so a reload does
                    // not undo the user's choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track position over to the new copy before the
                    // list view and icons refresh.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, with the modes applied, is written straight back
                    // through the manager.
                    savePlaylistToService();

                    if(shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // After a reload the controls are rebuilt, and if this list is paused in the
                    // service the time label blinks again.
                    if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                shouldPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                newPlaylist = Audio491687_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if(shouldPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops after an expansion even if no playlist came back.
                hideRefreshMenuItem();
            } else if ("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a visible effect; the other statuses return quietly.
                // valueOf throws on a status name that PlaylistStatus does not define.
                String statusStr = intent.getStringExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist on a background thread and updates the cache service's records for each
     * url to match what is on disk and what the audio service is doing. The activity field must be
     * set before execute. It returns a Boolean that says whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio491687 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // wifi holds whatever CachePolicy.isStorageAvailable reports. Pinned and
                // downloaded records count as valid only while it is true and the cached file
                // exists.
                boolean wifi = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // same is then computed against that.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        boolean same = item.matches(currentItem);
                        // Pinned records lose their flag when storage is unavailable or the file
                        // is gone. Unpinned DOWNLOADED records with a present file get the flag
                        // set; otherwise they drop back to NONE.
                        if (activity.cacheService.isTracked(itemUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                            if (cacheItem.pinned) {
                                if (!(wifi && activity.fileExists(cacheItem.filePath))) {
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && activity.fileExists(cacheItem.filePath)) {
                                    activity.cacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only while downloads are allowed, and only for
                            // cacheable items that are not live streams.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!activePlaylist || !same)) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the service's current track in this list goes on. It is marked
                        // STREAMING or PLAYING while playing, PAUSED while paused, and left alone
                        // in any other state.
                        if (!activePlaylist || !same) continue;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            }
                        } else {
                            if (!activity.audioService.isPaused()) continue;
                            activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                        }
                        changed = true;
                    }
                } else {
                    // Without an audio service only the file checks run; playback states in the
                    // records are left as they are.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String itemUrl = item.uri;
                        if (!activity.cacheService.isTracked(itemUrl)) continue;
                        CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                        if (cacheItem.pinned) {
                            if (wifi && activity.fileExists(cacheItem.filePath)) continue;
                            activity.cacheService.setItemFlag(itemUrl, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (wifi && activity.fileExists(cacheItem.filePath)) {
                                activity.cacheService.setItemFlag(itemUrl, true);
                            } else {
                                activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // No redraw after a cancellation, for example when onStop cancels the task.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Created with the activity on the main thread, so runnables posted from lookup callbacks run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshMenuItem runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; true for expandable playlists and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the AutoPlayTrack extra, or -1. It takes precedence over autoPlayPending
     * and is run once the playlist and service are both ready.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True from bindService until onStop. It stops onStart from binding twice and makes onStop
     * unbind even when the connection has not arrived yet.
     */
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is open; saved so the dialog content survives recreation
     * and so onCreate asks for a fresh playlist load.
     */
    boolean showingTrackInfo;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private View trackInfoView;
    /**
     * Scroll position of the info dialog, saved only while the dialog is shown and reset to 0 by
     * resetTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Content of the track info dialog. These fields are kept outside the views so they can be
     * saved and restored, and refreshTrackInfoViews copies them into the views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean showShareOption = true;
    private boolean showShareMenuItem = true;
    private boolean serviceBound = false;
    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the label.
     */
    private boolean timeLabelVisible = false;
    // Blinks the current time label while playback is paused
    private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Applies the flag and then flips it, so the label alternates between visible and
            // invisible on each tick. Ticks before the controls exist do nothing.
            if (currentTimeView != null) {
                if (timeLabelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });
    /**
     * Reads the service's position once a second and reposts itself through the seek bar only
     * while the service is playing. A position of -1 is passed to the bar unchanged while the
     * clock shows 0:00. It stops when the service or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if(position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
    /**
     * Track whose info is being fetched. It is set before DIALOG_PROGRESS is shown, read by
     * onPrepareDialog, and saved so a lookup in progress restarts after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Address whose live-stream lookup did not succeed. While an item's uri equals it,
     * onPrepareDialog skips the network lookup and shows the dialog with an empty result. It is
     * saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;

    /**
     * Takes a lookup result, clears the lookup state, and then on the main thread closes the
     * progress dialog, fills the dialog fields and opens DIALOG_TRACK_INFO, whose prepare step
     * copies them into views. A result with data adds the stream's song title under the track
     * title plus a block of listener statistics. A null result, or one identical to
     * LoadResult.empty(), shows only the title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        resetTrackInfo();
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideTrackInfoProgress();
                    String status;
                    if(result != null && result != LoadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With song title "Live Mix", the title field becomes the track title, two
                        // line separators, then "Live Mix".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newLine + newLine + result.getSongTitle() : item.title;
                        // A status of 0 selects the offline text and anything else the online
                        // text; the listener counts and bitrate are formatted into their own
                        // lines.
                        status = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        status = "";
                    }
                    trackInfoShoutcast = status;
                    // Artist, album and year are cleared, so refreshTrackInfoViews hides those
                    // three rows for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the running track info lookup, so a new one can start, and opens the next dialog at
     * its top.
     */
    void resetTrackInfo() {
        // Only the references are dropped; a task that is still running is not cancelled here.
        infoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Removes the progress dialog of a lookup.
     */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_PROGRESS);
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while the dialog is shown.
     */
    void refreshTrackInfoViews() {
        TextView txtView;
        View heading;
        View line;
        // Does nothing until onCreateDialog has inflated trackInfoView, or while the dialog is not
        // marked as showing.
        if (showingTrackInfo && trackInfoView != null) {
            txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (txtView != null) {
                // An empty or null title shows the track_has_no_title text.
                txtView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist, album, year and statistics follow one pattern: a non-empty value shows
            // heading, divider line and text, while an empty or null value hides all three with
            // GONE so no blank gap remains.
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (txtView != null) {
                    txtView.setText(trackInfoArtist);
                    txtView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (txtView != null) {
                    txtView.setText(trackInfoAlbum);
                    txtView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (txtView != null) {
                    txtView.setText(trackInfoYear);
                    txtView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (txtView != null) {
                    txtView.setText(trackInfoShoutcast);
                    txtView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
            // The description uses the same pattern but returns early, because restoring the
            // scroll position below is only needed when there is text to scroll.
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (txtView != null) {
                    txtView.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (txtView != null) {
                txtView.setText(trackInfoDescription);
                txtView.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the new text has been laid out.
                    // trackInfoScrollY is either the restored value or 0 after resetTrackInfo.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * On connect it takes the AudioService from the binder and reconciles playlists. If the
     * service already holds a non-empty copy of this playlist, the activity uses the service's
     * object so both share one current index. If the service holds no list or an empty one, it is
     * given this list with autoplay off. A different non-empty list in the service is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Assumes the binder is a ServiceBinder whose serviceRef points at the AudioService.
            AudioService svc = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioService = svc;
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                if(blinkHelper != null) blinkHelper.start();
            }
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();
                if(svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        // From here on this screen and the service share one Playlist instance,
                        // and the adapter is switched to it as well.
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay that was deferred because the service was not yet bound runs here. An
                // explicit track index takes precedence over track 0.
                // As in refreshAdapter, auto-play starts only while the service is stopped, or
                // paused on another list.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // pendingAutoPlayTrack is cleared here even if the service was busy, so the
                // request does not fire later.
                if (pendingAutoPlayTrack >= 0) {
                    if (idle)
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds to the download cache. On connect it selects the cache data file, starts a merge with
     * this screen's cache file, and then runs a CacheSyncTask to update the rows.
     */
    private class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            AudioCacheService cacheSvc = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheService = cacheSvc;
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.startMerge("Audio491687_cache.dat");

            // Bring the rows' cache status up to date
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio491687.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is cleared only in onStop.
            cacheBound = false;
            cacheHelper = null;
        }
    }

    private ServiceConnection cacheConnection = new CacheConnection();

    /**
     * True for a non-null address that differs from lastBadHtml; a null address gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        if(html != null && !html.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The record's path is mapped through the cache service's getCachePath before checking the
     * disk. It is false without a bound cache service or with a null or empty path.
     */
    private boolean fileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachePath(path)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcList = audioService.getPlaylist();
            // If the service holds a list that does not match the current one but is the same list
            // as the new one, the service's current track position is carried over to the new
            // copy.
            if (svcList != null) {
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(newPlaylist)) {
                        // A service list unrelated to the new one stays in the service: the method
                        // returns before setPlaylist.
                        return;
                    }
                    int pos = svcList.getCurrentIndex();
                    // If the service's index is -1 or no longer points at its current item, the
                    // track is found in the new list by item and then by uri. For example, a track
                    // at index 3 that moved to index 5 after expansion gives 5, and a track that
                    // is not found gives -1.
                    if (pos == -1 || !AudioItem.areSame(svcList.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that is not valid leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The new list takes the service's player state so that savePlaylistPosition
                // stores the right state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets the track at position as ringtone (1), notification sound (2) or alarm sound (4) by
     * starting SetRingtoneService with the item, the playlist folder and the type. Each
     * precondition that fails shows a long toast instead: external storage not mounted, no
     * playlist, no item, a live stream, or a ringtone asked for on a device without phone support.
     */
    private void setRingtoneOfType(final int position, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An index outside the playlist gives null and ends in the
                // could_not_get_selected_item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row index, which
     * onContextItemSelected reads back. Groups 1 to 4 are ringtone, notification, alarm and share;
     * group 6 is track info; groups 11 to 19 are download and playback actions. An index outside
     * the playlist adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that isPhoneCapable accepts, matching the
            // check in setRingtoneOfType.
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }

            // The download and playback items, each on the condition its handler checks
            if (item != null) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                    menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, index, 0, R.string.audio_context_menu_download);
                }
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getItem(item.uri).state;
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                menu.add(14, index, 0, R.string.audio_context_menu_play);
                boolean downloaded = cacheService != null && cacheService.isInCache(item.uri);
                if (downloaded) {
                    menu.add(15, index, 0, R.string.audio_context_menu_play_downloaded);
                }
                // Pause and stop are offered only for the track the service is currently on in
                // this same list.
                boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                if (current) {
                    menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    menu.add(17, index, 0, R.string.audio_context_menu_stop);
                }
                // Restart is offered for the current track, or for any track while both services
                // are bound, because its handler then only resets the cached progress.
                if (current || (audioService != null && cacheService != null)) {
                    menu.add(18, index, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded) {
                    menu.add(19, index, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * Applies the mode to the service, this playlist and the icon, then stores it under
     * REPEAT_MODE in the mode preferences, which getRepeatMode reads first. commit writes
     * synchronously. A null or empty message shows no toast, which is how the options menu path
     * stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Both buttons share one click listener that switches on which button was pressed; back or a
     * touch outside calls onCancel.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * -1 means no palette color. Then the primary color comes from the toolbar theme's text color
     * through getEmphasisColor, or keeps its previous value if the theme attribute is missing. The
     * secondary color is derived from the theme text color and the primary color. Play, pause,
     * prev, next, the title and both clocks take the primary color; shuffle and repeat take the
     * secondary one, and updateShuffleIcon and updateRepeatIcon tint them again by mode.
     */
    private void applyToolbarColors(int vibrantColor) {
        if(vibrantColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                vibrantColor = ThemeUtils.getEmphasisColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
                primaryColor = vibrantColor;
            }
        } else {
            primaryColor = vibrantColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColor(this, toolbarTheme), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * True only while the service holds this screen's playlist; it gates seeking, prev and next
     * through the service, and the receivers' updates.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and this list is active, and play shows in every other
        // case. The buttons are looked up once and then cached.
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTimeText(String txt) {
        if (totalTimeView == null) {
            // Looked up lazily, because onStop does not clear these views but they may not exist
            // yet on early calls.
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }

    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }

    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available the device is treated as phone-capable; otherwise
        // phone type 0 (PHONE_TYPE_NONE) means no phone radio.
        return tm == null || tm.getPhoneType() != 0;
    }

    private boolean canWriteSettings() {
        // Writing system settings needs the separate Settings.System.canWrite grant from API level
        // 23; earlier levels need nothing extra.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: //REQUEST_CODE when system settings permission requested
                if (canWriteSettings()) {
                    // Permission granted, process request
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        // The retry still goes through the storage permission check in
                        // setRingtoneWithPermission, so a second prompt may follow.
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    // permission denied
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    // Gives the service this playlist and starts its play action at the playlist's
                    // current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is active the service moves to the previous track. Otherwise
                // only the playlist's cursor moves and the rows redraw, so the next play starts
                // there. The next button below does the same.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and
                // shows a toast for the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the controls from the service. When this list is active, the seek bar takes the
     * duration as maximum, the position and both clocks come from the service, polling starts if
     * playing, and a seek listener is attached. Otherwise everything resets to 0:00 with the
     * no_track title. It runs on start, on connect, after a track is played and after a playlist
     * load.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) return;
        if (audioService != null && isPlaybackActive()) {
            seekBar.setEnabled(true);
            if(audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is overwritten only when the label is not cached, has no text yet, or
                // shows no_track, so an error message or a blanked title from the receivers stays.
                // playTrackAt clears trackTitleView to force this update.
                if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String ts;
                if(position != -1) {
                    seekBar.setProgress(position);
                    ts = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    ts = "0:00";
                }
                setCurrentTimeText(ts);
                int duration = audioService.getDuration();
                // A duration of -1 shows 0:00 as the total.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only drags by the user seek, and only while
            // this list is active; the clock follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                        if(isPlaybackActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            showCurrentTimeLabel();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index set in onCreateTrackContextMenu; -1, and any group not
        // listed below, goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only stores the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            case 1: {
                // The write-settings grant is checked first; when it is missing,
                // requestWriteSettingsPermission remembers the request and onActivityResult
                // resumes it.
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    String msg = null;
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            msg = buildNowPlayingText(audioItem);
                            // buildNowPlayingText wraps its text in listening_to, so this fallback
                            // with the app label only applies if that wrapper produces an empty
                            // string.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ShareDefaults.getText(this, appLabelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: { //Download now AND auto play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Builds a PLAY intent for this track, carrying the playlist id, the
                        // manager's action prefix, the title, and a second PendingIntent that
                        // reloads the saved playlist json. The PLAY intent is wrapped in a
                        // PendingIntent and handed to the cache service as its autoplay intent.
                        // Each PendingIntent gets its own IdGenerator request code so they do not
                        // replace each other.
                        int requestCode = IdGenerator.next();
                        Playlist autoplayList = playlist;
                        String audioTitle = audioItem.title;
                        Intent serviceIntent = new Intent("com.mivorio.dev405493.app925706.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                        if (autoplayList != null) {
                            serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_ID", autoplayList.id);
                        }
                        serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_MANAGER_PREFIX", Audio491687_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.TITLE", audioTitle);
                        }
                        Intent requestLoadIntent = Audio491687_PlaylistManager.createLoadIntent(this, "Audio491687_playlist.json");
                        serviceIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), requestLoadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // A null PendingIntent ends this case with an error toast and no download.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // The bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the cache service.
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent startCacheServiceIntent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startCacheServiceIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);
                            startCacheServiceIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", true);
                            startCacheServiceIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(startCacheServiceIntent);
                        }
                        String eventName = getEventName();
                        String screenName = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);
                            // Plain download: the same intent as above but with AUTOPLAY false and
                            // no autoplay intent.
                            intent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both entries call the same playTrackAt; nothing here picks the downloaded copy
                // over the stream.
                playTrackAt(index);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                if (audioService != null && playlist != null) {
                    // true if the current playlist is active and the selected track is the current one
                    boolean stopCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // Pause and stop act only on the service's current track in this list, the
                    // same condition onCreateTrackContextMenu uses to offer them.
                    if (stopCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    // true if the current playlist is active and the selected track is the current one
                    boolean stopCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (stopCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startServiceIntent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // true if the current playlist is active and the selected track is the current one
                    boolean currentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // The current track is seeked to 0 and its cached progress reset; any other
                    // track only has its cached progress set to 0, which needs the cache service.
                    // The rows redraw only if something changed.
                    if (currentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if(cacheService != null) {
                            // Like the download cases, an unbound cache service gets a DELETE
                            // intent instead of a direct call.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group counts as handled, even when a check inside it made it do nothing.
        return true;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The Toast is created once with empty text and then only gets new text; empty or null
            // messages are dropped.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Moves the playlist cursor, then reads the item through the adapter, which shows the same
     * playlist. With an item and a service, it gives the service the list and starts its play
     * action for that index. Without a service only the cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
            startService(intent);
            // clear cached track label so it gets reset next time
            trackTitleView = null;
            // If the connection is not up yet, the service is bound with the same play intent
            // (flag 1, Context.BIND_AUTO_CREATE); onServiceConnected then refreshes the controls,
            // otherwise they are refreshed now.
            if(! serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition. Deferred autoplay runs here only if the service is already
     * bound; otherwise the flags stay set and onServiceConnected handles them.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491687));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on another list. A service paused on this list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // No explicit track and no pending autoplay: return without touching the
                    // flags.
                    return;
                }
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the plain icon in primaryColor, so only the tint tells OFF from ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            int color;
            switch(mode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getModePreferences() {
        // One private file holds both REPEAT_MODE and PLAYLIST_MODE and is shared by every
        // instance of this screen.
        return getSharedPreferences("com.mivorio.dev405493.app925706.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, with OFF as its default. valueOf either returns a mode or throws
     * on an unknown stored name, so the playlist and service fallbacks are reached only when no
     * preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color;
            switch(mode) {
                // SHUFFLE keeps whatever drawable the button already has and only takes the
                // primary tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on this screen's playlist, reshuffling it when turning shuffle on, and on the
     * service's playlist. The service's list is shuffled only if its order differs from this
     * list's; when onServiceConnected made both the same object, it was shuffled once above. The
     * mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(this.playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if(audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if(svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist != null) {
                    if (!svcList.hasSameOrder(playlist)) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Takes the values passed to setRingtoneOfType (1, 2, 4), not the menu groups (1, 2, 3); any
     * other value throws.
     */
    private String getRingtoneTypeName(int type) {
        int resID;
        switch (type) {
            case 1:
                resID = R.string.ringtone;
                break;
            case 2:
                resID = R.string.notification_sound;
                break;
            case 4:
                resID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resID);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491687_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Puts the playlist into the manager's static holder before starting the SAVE service, so the
     * service reads it from there and writes it to the json file.
     */
    private void savePlaylistToService() {
        Intent saveIntent = new Intent("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.action.SAVE", null, this, Audio491687_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", "Audio491687_playlist.json");
        Audio491687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores the dialog, title and
     * menu state, decides on autoplay, and obtains a playlist either inline or through the
     * manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491687_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the root id of the inflated music_controls layout instead of giving it
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; later code calls recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelResId == -1) {
            appLabelResId = ShareDefaults.resolve(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a lookup was in progress; gettingTrackInfo then forces a
            // fresh playlist load with max age 0 below.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Launch extras are read only on first creation, so recreation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading, this instance waits for its broadcast instead of
        // starting another load. Otherwise an expandable playlist is loaded from the saved file,
        // and a fixed one is built at once from the four resource arrays.
        if (!Audio491687_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491687_track_types, R.array.Audio491687_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                schedulePlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio491687/playlist_925706_405493_491687";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio491687_track_files,
                        R.array.Audio491687_track_titles,
                        R.array.Audio491687_track_descriptions,
                        R.array.Audio491687_track_types);
                tracksBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start both flags take the same expandable result; after recreation
                // they keep their restored values.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio491687_track_types, R.array.Audio491687_track_files);
            }
            if (Audio491687_PlaylistManager.isExpanding(this)) {
                showRefreshMenuItem();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 requests theme colors for now; onToolbarSwatchReady recolors the controls once
        // palette colors are known.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info lookup is cancelled so its callbacks do not reach this destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is stored on every pause so refreshPlaylistView can return to it.
        savePlaylistPosition();
        configurationRetained = false;
    }

    private void savePlaylistPosition() {
        if(layoutManager != null) {
            // First fully visible row, or 0 when none is fully visible; the player state name and
            // current track index are stored alongside it.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs each time a dialog opens. For DIALOG_PROGRESS it starts the lookup that fits
     * pendingItem: live streams use ShoutcastInfoTask unless the uri failed last time, assets are
     * read through an AssetFileDescriptor in the playlist folder, and all other items use
     * UrlInfoTask. Without a pending item the progress dialog is removed on the next loop.
     */
    @Override
    protected void onPrepareDialog(int dialogID, Dialog dialog) {
        super.onPrepareDialog(dialogID, dialog);
        TextView txtView;
        View heading;
        View line;
        switch(dialogID) {
            case DIALOG_TRACK_INFO: {
                refreshTrackInfoViews();
                break;
            }
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingItem = item;
                            // The stats go to the dialog; a failed lookup records the url and
                            // says so.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(
                                    new AudioItemDownloadCallback(this, item), new TrackInfoErrorRunnable(this));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A uri that failed last time skips the network and shows the dialog
                            // with an empty result at once.
                            showTrackInfo(item, LoadResult.empty());
                        }
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // With folder "audio" and uri "a.mp3" the asset opened is
                            // "audio/a.mp3"; an empty or null folder uses the uri as it is.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // info dialog still opens through TrackInfoShowRunnable.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                        return;
                    }
                    UrlInfoTask task = new UrlInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[] { item.uri });
                } else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogID) {
        switch(dialogID) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so that refreshTrackInfoViews and onSaveInstanceState can
                // reach the dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancelling kills the running task and removes the dialog, so the next
                        // showDialog creates a new one. Without a running task the cancel changes
                        // nothing here.
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(dialogID);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. After an expansion the playlist is
        // expanded again; after a save it is reloaded unless the file is newer than one day.
        if(!playlistExpandable) {
            return;
        }
        AdHelper.onActivityRestart();
        PlaylistStatus status = Audio491687_PlaylistManager.getStatus(this);
        if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
        } else if (status == PlaylistStatus.SAVED) {
            schedulePlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts a playlist carrying only id, load mode, modes and class name into the manager's static
     * holder, then asks the manager to expand it from the four resource arrays and save the
     * result. The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491687_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio491687/playlist_925706_405493_491687";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist config = builder.build();
        Audio491687_PlaylistManager.setCurrentPlaylist(config);

        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID",R.array.Audio491687_track_files);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio491687_track_titles);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio491687_track_descriptions);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID",R.array.Audio491687_track_types);

        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", "Audio491687_playlist.json");
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshMenuItem();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if(showShareMenuItem) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; if an expansion started before the menu
        // existed, startProgressWhenReady expands it now.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem theItem = menu.findItem(R.id.shuffle_mode);
        if (theItem != null) {
            SubMenu subMenu = theItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item; repeat defaults to
                // the off item for OFF and any other value.
                theItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        theItem = menu.findItem(R.id.repeat_mode);
        if (theItem != null)  {
            SubMenu subMenu = theItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                theItem = subMenu.findItem(id);
                if (theItem != null) {
                    theItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu types set in setRingtoneWithPermission, and 3 again
        // maps to 4. A grant result of 0 is PERMISSION_GRANTED; an empty result array means the
        // request was interrupted. The pending request is cleared whatever the answer.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneOfType(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneOfType(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtoneOfType(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while the dialog is shown; otherwise the key is
        // missing and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        outState.putString("StatusText",statusText);
    }

    /**
     * Binds the audio service with a START intent unless it is bound or a bind is pending, and
     * registers the four local receivers once each. It also binds the cache service. It ends by
     * refreshing the controls, which show no_track until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackType(this);
        if(! serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev405493.app925706.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        if(audioServiceReceiver == null) {
            String[] actions = { "com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED",
            "com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED",
            "com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED",
            "com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED",
            "com.mivorio.dev405493.app925706.broadcast.ERROR"};

            IntentFilter filter = new IntentFilter(actions[0]);
            for(int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The download cache is bound while the screen is shown.
        if (!cacheBound) {
            // Bound on each start and released in onStop; each new connection runs a
            // CacheSyncTask.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            // These are the cache broadcasts AudioCacheServiceReceiver is registered for.
            for (String name : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                    "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" }) {
                filter.addAction("com.mivorio.dev405493.app925706.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            String[] actions = {"com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET","com.mivorio.dev405493.app925706.SetRingtoneService.ERROR"};
            IntentFilter filter = new IntentFilter(actions[0]);
            for(int i = 1; i < actions.length; ++i) {
                filter.addAction(actions[i]);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            String[] acts = {"com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_LOADED",
                    "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_SAVED",
                    "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    "com.mivorio.dev405493.app925706.Audio491687.PlaylistManager.broadcast.ERROR"};
            IntentFilter filter = new IntentFilter(acts[0]);
            for(int i = 1; i < acts.length; ++i) {
                filter.addAction(acts[i]);
            }
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    private void showRefreshMenuItem() {
        // Before the menu exists the request is only remembered; otherwise the refresh item's
        // action view is expanded.
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshMenuItem() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reverses onStart: it saves an expandable playlist unless a save is running, cancels the
     * cache sync, unbinds both services, unregisters the receivers, and drops the cached title and
     * seek bar so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && ! Audio491687_PlaylistManager.isSaving(this)) {
            savePlaylistToService();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            // The connection is unbound even when it has not arrived yet, because bindService was
            // still called; audioService keeps its reference until onDestroy.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver= null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return appInfo.isParentReachable(this, "material");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;
        // The shuffle and repeat cases fall through on purpose: an earlier case sets the mode and
        // the null checks keep it. Shuffle choices leave handled false, so the superclass sees
        // them too; repeat choices count as handled only when a playlist exists.
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            case R.id.shuffle_mode_on:
                if(shuffleMode == null) shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
            case R.id.repeat_mode_single:
                if(repeatMode == null) repeatMode = Playlist.RepeatMode.ONE_TRACK;
            case R.id.repeat_mode_all:
                if(repeatMode == null) repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if(playlist != null) {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                Intent intent = null;
                String msg = "";
                // Prefers the service's now-playing text (unless it reads no_track) plus the uri
                // of a remote item. Without a current track in the service it uses the playlist's
                // current item, and the app label text is the last fallback.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = buildNowPlayingText(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ShareDefaults.getText(this, appLabelResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                handled = true;
                break;
            }
        }
        if(handled) return true;
        return (super.onOptionsItemSelected(item)) ? true : false;
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the label view does not exist yet, so later checks and
        // the saved state see the newest text.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showCurrentTimeLabel() {
        // Stops the blinking and leaves the label visible; it does nothing before the label has
        // been looked up by setCurrentTimeText.
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // A default color of -1 leaves the controls background as it is; the vibrant color is
        // passed on, and -1 there falls back to theme colors.
        if(defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(vibrantColor);
        // The shuffle and repeat indicators are tinted again for the modes they show.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

}
