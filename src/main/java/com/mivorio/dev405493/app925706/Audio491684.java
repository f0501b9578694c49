/*
 * Drives one fixed audio playlist screen. It gets the list from Audio491684_PlaylistManager or
 * builds it from resource arrays, shows it in a RecyclerView, and mirrors the bound AudioService's
 * playback in the seek bar, time texts, title and play/pause buttons. Results from the manager
 * arrive as broadcasts that replace the playlist field, pass the list to the service through
 * syncServicePlaylist, and redraw the rows. A bound AudioCacheService tracks downloads, and
 * SyncCacheTask reconciles each row's cache entry with connectivity, file presence and the
 * service's current track. Context-menu entries store the action in the group id and the row in
 * the item id. Repeat and shuffle modes persist in a named preferences file, and scroll and player
 * state persist in the activity's own preferences.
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
import android.media.AudioManager;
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
 * Screen for one fixed playlist. It sends play, pause, stop and seek commands to the bound
 * AudioService and follows the service's state through local broadcasts. Binding and all three
 * receivers are set up in onStart and released in onStop, so broadcasts arrive only while the
 * screen is started.
 */
public class Audio491684 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so one instance serves every Audio491684 screen. Only isParentReachable calls it,
     * passing the layout name "material".
     */
    private static MivorioActivity.AppInfo helper = new MivorioActivity.AppInfo();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //region SyncCacheTask
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned right after construction and before execute. doInBackground dereferences it
         * without a null check, so a task executed without it would fail at once.
         */
        Audio491684 activity;

        @Override
        protected Boolean doInBackground(Void[] params) {
            // Set by any step that changes a row's cache entry; false means the list is left as it
            // is.
            boolean changed = false;
            // Both the playlist and the cache service are needed. An expandable list arrives later
            // through a manager broadcast, so a cache connection that completes first finds
            // playlist null. That pass then changes nothing, returns false and causes no redraw.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Connectivity is read once per pass, so every row is judged against the same
                // snapshot even if the network changes partway through.
                boolean connected = ConnectivityChecker.isConnected();
                // Read once per pass, like connectivity. Only the loop with the player service
                // bound restarts QUEUED downloads, so without the player service, queued entries
                // wait for a later pass.
                boolean downloadAllowed = CachePolicy.isAutoDownloadAllowed();

                // Both loops share the pinned and DOWNLOADED reconciliation. Only this one also
                // restarts queued downloads, moves stale PLAYING or STREAMING marks to STOPPED,
                // and marks the current row. The else branch has no service to compare against, so
                // it leaves play states alone.
                if (activity.audioService != null) {
                    // Tells whether the service is playing a list with the same tracks as this
                    // one. isCurrent below is only ever used together with this flag, so the empty
                    // item returned when it is false never makes a row count as current.
                    final boolean showing =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem actualCurrentTrack = showing
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = activity.playlist.size();
                    // The loop stops as soon as the task is cancelled, so a cancelled pass can
                    // leave only the first rows reconciled.
                    for (int id = 0; id < n && !isCancelled(); ++id) {
                        final AudioItem audioItem = activity.playlist.getItem(id);
                        // A null row is skipped, not treated as the end of the list, so later rows
                        // are still reconciled.
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.matches(actualCurrentTrack);

                            // Rows with no entry in the cache table are skipped entirely,
                            // including the play-state marking further down in this block.
                            if (activity.audioCacheService.isTracked(uri)) {  // already in the cache table
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A cached entry stays cached only while the device is
                                    // connected and its file still exists. Going offline clears
                                    // the flag even when the file is still on disk.
                                    if (!(connected && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // start queued downloads, stop items shown as playing that are not the current track
                                CacheItem.CacheState cs = cacheItem.state;
                                // Queued downloads are restarted only while downloads are allowed, and
                                // for cacheable tracks that are not live streams.
                                if (downloadAllowed && cs == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cs == CacheItem.CacheState.PLAYING
                                                || cs == CacheItem.CacheState.STREAMING)
                                        && (!showing || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark current track as playing/paused etc.
                            if (showing && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else { // audioService is null
                    // Without the player service there is no current track to compare against. So
                    // only the pinned and DOWNLOADED checks run, and QUEUED, PLAYING and STREAMING
                    // statuses stay as they are until a pass with the service bound.
                    final int n = activity.playlist.size();
                    for (int id = 0; id < n && !isCancelled(); ++id) {
                        final AudioItem audioItem = activity.playlist.getItem(id);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {  // already in the cache table
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(connected && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task or a pass that changed nothing leaves the adapter alone, which
            // avoids a redraw on every pass.
            if (!isCancelled() && changed) {
                // onPostExecute runs on the main thread, so the adapter can be notified directly.
                // The adapter can still be missing if refreshAdapter has not run yet, as happens
                // while an expandable list waits for the manager.
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion SyncCacheTask

    //region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // LOADED and EXPANDED run the same replacement steps. LOADED also saves the list,
            // refreshes the player controls and restores the paused blinker. EXPANDED instead
            // always hides the refresh indicator, whether or not a list came back.
            if ("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, against the old list. It is true when
                // the service has no list yet or is playing the same tracks, and only then does
                // the new list go to the service below.
                boolean continuePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the field is replaced, because getRepeatMode and
                // getShuffleMode fall back to the current playlist. The loaded list's own modes
                // are then overwritten with these.
                final Playlist.RepeatMode priorRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode priorShuffleMode = getShuffleMode();

                // The manager hands the list over through its static field rather than in the
                // broadcast. A null there leaves the current playlist, adapter and controls
                // untouched.
                Playlist loadedPlaylist = Audio491684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;
                    // Syncing comes before refreshAdapter, so the adapter receives a list whose
                    // current index and player state already match the service.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Only the loaded path saves here. The expanded path relies on the manager
                    // saving, because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the controls after the service may have received the new list, so
                    // the isServicePlayingPlaylist check inside compares against the replacement.
                    updatePlayerUi();
                    if (audioService != null) {
                        // Restores the blinking time display when the service is paused on this
                        // list, since the new list may have replaced the one that started it.
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the playlist is rebuilt. expandPlaylist shows
                // the refresh indicator, which is hidden again on EXPANDED or ERROR_EXPANDING.
                expandPlaylist();
            } else if ("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Computed against the old list before playlist is replaced, exactly as in the
                // PLAYLIST_LOADED branch.
                boolean continuePlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode priorRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode priorShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio491684_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = priorRepeatMode;
                    playlist.shuffleMode = priorShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (continuePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the refresh indicator never stays on
                // after an expansion finishes.
                hideRefreshing();
            } else if ("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Without the status extra, the error broadcast is ignored and the refresh
                // indicator stays as it is.
                final String statusName = intent.getStringExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for any name that is not a
                    // PlaylistStatus constant, so the sender must put the enum name in this extra.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only expansion errors need handling here, because they are the only ones
                    // that leave the refresh indicator showing.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    //endregion PlaylistManagerReceiver

    //region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion SetRingtoneReceiver

    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's tracks, so
            // playback started from another list does not change these controls.
            if (!isServicePlayingPlaylist())
                return;
            // Every state broadcast ends by redrawing all rows, whatever the new state is.
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                final String playStateName = intent.getStringExtra(BROADCAST_EXTRA_STATE);
                intent.getIntExtra(BROADCAST_EXTRA_PLAYER_TYPE, 0);
                // valueOf throws on an unknown name and throws NullPointerException when the state
                // extra is missing.
                final AudioService.PlayerState playState = AudioService.PlayerState.valueOf(playStateName);
                // Preparing and Stopped reset the seek bar and time text to zero. Only Paused
                // starts the blinker. Playing stops the blinker and reloads the full player state.
                switch (playState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button already during preparation. This
                        // receiver only gets this far when the service is on this list, so the
                        // pause button appears.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi reloads the duration, position and title, reinstalls the
                        // seek listener and starts the one-second progress loop while the service
                        // plays.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Each blinker tick toggles the current-time view, so the paused position
                        // flashes until a Preparing, Playing or Stopped state stops it.
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared when playback stops, unless it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // recyclerView is assigned in onCreate and never cleared, so it is not
                // null-checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Ignored while seekBar is null. That is the case after onStop, until
                // updatePlayerUi or a Stopped broadcast looks the view up again.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra(BROADCAST_EXTRA_SEEK_POS, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(BROADCAST_EXTRA_NOW_PLAYING_TEXT);
                // Empty text turns into the no-track label. Non-empty text that arrives after a
                // stop is blanked, unless the title already shows the no-track label.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Stopped && statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if ("com.mivorio.dev405493.app925706.broadcast.ERROR".equals(action)) {
                // The message becomes the title and statusText. updatePlayerUi only overwrites a
                // title that is null or the no-track label while titleView is cached, so the error
                // stays until a later broadcast or a stop replaces it.
                String errorMessage = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    //endregion AudioServiceReceiver

    //region RecyclerAdapter callbacks
    @Override
    public void onTrackClicked(int position) {
        // Negative positions mean no row, and they are ignored.
        if (position < 0)
            return;
        // playTrack sets this row as the list's current index and, when the service is bound and
        // the adapter has an item there, starts playback of it.
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every menu entry uses the row position as its item id and the action as its group.
        // onContextItemSelected decodes these: 6 is info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. The two places must stay in step.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only for a row that has an item. A valid index with a null
            // item gets the generic menu title instead.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone option is offered only on devices that report a phone radio; see
        // hasPhoneService.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

        // The download and playback items, each on the condition its handler checks
        if (audioItem != null) {
            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                // Cancel is offered only while the entry is QUEUED or DOWNLOADING. The state is
                // read once, when the menu opens.
                CacheItem.CacheState state = audioCacheService.getItem(audioItem.uri).state;
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Play (14) and play-downloaded (15) lead to the same playTrack call in
            // onContextItemSelected. Entry 15 appears only when isInCache reports the file.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            final boolean downloaded = audioCacheService != null && audioCacheService.isInCache(audioItem.uri);
            if (downloaded)
                menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
            // Pause and stop appear only for the current row of the list the service is playing.
            // Groups 16 and 17 repeat this check when chosen, so a menu left open across a track
            // change does nothing.
            final boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Restart is offered for the current row, or for any row when both services are bound,
            // because resetting a row that is not current only clears its cached position and
            // needs the cache service.
            if (current || (audioService != null && audioCacheService != null))
                menu.add(18, position, 0, R.string.audio_context_menu_restart);
            // Delete uses the same isInCache check as play-downloaded, so both appear or neither
            // does.
            if (downloaded)
                menu.add(19, position, 0, R.string.audio_context_menu_delete_file);
        }
    }
    //endregion RecyclerAdapter callbacks

    //region DIALOG_TRACK_INFO
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO and kept so updateTrackViews and
     * onSaveInstanceState can reach its child views. It is null until that dialog is first
     * created.
     */
    View trackInfoView;

    /**
     * Texts for the track info dialog's sections. fillTrackInfo sets them after a lookup, onCreate
     * restores them from the saved state, and updateTrackViews hides any section whose text is
     * null or empty.
     */
    String titleText, albumText, artistText, yearText, shoutcastText, descriptionText;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState reads it from the live
     * view, updateTrackViews applies it after layout, and resetTrackInfoScroll sets it to 0
     * whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog should be showing. updateTrackViews fills nothing when it
     * is false. The dialog's OK button and cancel clear it, and the saved state carries it across
     * recreation.
     */
    boolean infoVisible;

    /**
     * The item whose info is being looked up. It is set before the progress dialog is shown, read
     * in onPrepareDialog, and cleared when the lookup ends, is cancelled or the screen is
     * destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup returned nothing. That stream is not queried
     * again while it is still the last failed one, and the value is kept across recreation through
     * the saved state.
     */
    volatile String badHtml;
    //endregion DIALOG_TRACK_INFO

    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event".
        return  "Audio".toLowerCase() + "_event";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen counts as reachable only when the "material" layout is available.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return  "Audio";
    }

    /**
     * True when the track arrays describe a list that must be expanded through the manager. It
     * picks the loading path in onCreate, makes onStop save the list and onRestart refresh it, and
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from the notification. Whichever of
     * onServiceConnected and refreshAdapter first finds both playlist and service ready clears it.
     */
    private boolean autoPlayOnStart;

    private boolean retainingInstance;

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, onClick and the receivers dereference it
     * without a null check, so the layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    //region needRefreshAction
    private MenuItem refreshMenuItem;
    /**
     * refreshPending holds a show request made before the menu existed. needRefreshAction decides
     * whether the refresh item stays in the menu. Both survive recreation through the saved state.
     */
    private boolean refreshPending, needRefreshAction;

    /**
     * If the menu item does not exist yet, the request is remembered, and onCreateOptionsMenu
     * replays it once the item is created.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }
    /**
     * Hiding also clears a remembered request, so a show that came before the menu existed is
     * dropped.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }
    //endregion needRefreshAction

    private Playlist playlist;
    private CacheChangeListener pendingTask;
    /**
     * Cleared in onStop and looked up again by updatePlayerUi or a Stopped broadcast. Position
     * broadcasts and the progress loop skip their updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * Each view is found on first use by its setter and cached afterwards. onStop drops titleView,
     * but the two time views stay cached.
     */
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Background colour of the music controls, taken from the toolbar swatch's default colour.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Row index from the launch extra on a fresh start, or -1. It is consumed by whichever of
     * onServiceConnected and refreshAdapter first finds both playlist and service ready, and reset
     * to -1 whether or not playback started.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is being constructed on the main thread, so posted dialog changes
     * and progress updates run on the main thread too.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not yet resolved. onCreate fills it from the theme before it is used for share
     * text.
     */
    int appLabelResId = -1; // for sharing

    /**
     * Hold a ringtone request while permission dialogs or the system settings screen are open. -1
     * means no request is pending. Every finishing, declining or cancelling path resets both
     * values to -1.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colours until applyThemeColors derives the real ones from the toolbar theme.
     */
    private int accentColor = -536870913, inactiveColor = -536870913;

    //region Service referencers
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager. onStart registers only when the field is null, and onStop unregisters
     * and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the cache connection completes and cleared in onStop. Every use checks it for null,
     * and several context actions fall back to a service intent when it is missing.
     */
    private AudioCacheService audioCacheService;
    /**
     * The current reconcile pass. Each cache connection replaces it with a new task, and onStop
     * cancels it.
     */
    private SyncCacheTask syncTask;

    /**
     * serviceBinding covers the gap between bindService and onServiceConnected, so a second
     * onStart in that window does not bind twice.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Takes the service reference out of the binder, syncs the screen's list with the service's
     * list, and performs the one-time auto-play for this launch. onStart and playTrack bind
     * through it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference has already been released, audioService becomes null, and
            // the null checks below skip all service work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist handover below, so the controls first reflect whatever list
            // the service already held. The later steps change only the playlist and the mode
            // indicators, not these controls.
            updatePlayerUi();

            if (audioService != null) {
                // A service found paused on this list gets the blinking time display back, as in
                // the PLAYLIST_LOADED handler.
                if (isServicePlayingPlaylist()) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list and set to start the
                // track from the beginning instead of resuming.
                if (serviceList == null || serviceList.size() == 0) {
                    // service isn't set up yet - give it our list
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0; // restart the track
                    audioService.setAutoPlay(false);
                } else {
                    // When the tracks match, the service's own instance is adopted, so the screen
                    // and the service share one current index and state. When they differ, the
                    // service keeps its list untouched.
                    if (playlist.isSameAs(serviceList)) {
                        // same tracks but a different reference: use the service's list
                        playlist = serviceList;

                        audioService.startPosition = 0; // restart the track
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's instance as well, so the rows
                        // and the service read one shared current index.
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A track index passed in the launch intent takes priority over plain auto-play.
                // Both flags are cleared, so auto-play happens once per launch.
                // As in refreshAdapter, auto-play starts only while the service is stopped, or
                // paused on another list.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (idle)
                        playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // Runs after the service is known because the mode getters can fall back to the
            // playlist or the service when no preferences are returned.
            updateModeIndicators();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, and the
            // next onStart binds again.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Selects the cache file and merges this screen's file into it, then starts a reconcile pass.
     * onStop unbinds, clears audioCacheService and cancels that pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file is selected before the merge, and both calls come before the sync task
            // reads any entry.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMerge("Audio491684_cache.dat");

            // Bring the rows' cache status up to date
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio491684.this;
            syncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A pending cache task cannot continue without the cache service, so it is dropped.
            pendingTask = null;
        }
    };
    //endregion

    //region TitleBlinker
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next tick applies. It flips on every tick.
     */
    private boolean blinkVisible = false;
    //endregion

    //region preferences
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    /**
     * Keys for the instance state written in onSaveInstanceState and read in onCreate. Both places
     * must use the same constant, or the value is lost across recreation.
     */
    private final static String BUNDLE_EXTRA_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_EXTRA_SHOWING_TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String BUNDLE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_EXTRA_SHOWING_TRACK_INFO_POSITION = "TrackInfoScrollY";
    public static final String BUNDLE_EXTRA_STATUS_TEXT = "StatusText";
    public static final String BUNDLE_EXTRA_REFRESH_PENDING = "StartProgressWhenActionReady";
    public static final String BUNDLE_EXTRA_NEED_REFRESH_BUTTON = "NeedRefreshAction";
    public static final String BUNDLE_EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Local broadcast actions from AudioService. onStart registers AudioServiceReceiver for these
     * same strings plus the error action.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Extras read from those broadcasts: the player state name, seek position, now-playing text,
     * player type and error message.
     */
    private static final String BROADCAST_EXTRA_STATE = "com.mivorio.dev405493.app925706.extra.STATE";
    private static final String BROADCAST_EXTRA_SEEK_POS = "com.mivorio.dev405493.app925706.extra.SEEK_POSITION";
    private static final String BROADCAST_EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev405493.app925706.extra.NOW_PLAYING_TEXT";
    private static final String BROADCAST_EXTRA_PLAYER_TYPE = "com.mivorio.dev405493.app925706.extra.PLAYER_TYPE";
    private static final String BROADCAST_EXTRA_ERROR_MESSAGE = "com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE";

    /**
     * -1 until onCreate reads the display rotation.
     */
    private static final int UNSET_ROTATION = -1;
    private int rotation = UNSET_ROTATION;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. A saved playlist younger than this is reused instead of
     * being rebuilt.
     */
    private final static long ONE_DAY_MS = 24 * 60 * 60 * 1000;
    //endregion preferences

    private boolean hasPhoneService() {
        // When the telephony service is unavailable, the device is treated as having a phone, so
        // ringtone options are not hidden by mistake. Only PHONE_TYPE_NONE counts as no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) // could not get phone service - play it safe
            return true;
        final int phoneType = manager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers any receiver with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio491684_activity_title);

        // The music controls live in a separate layout pulled in through this stub. It must be
        // inflated before the button lookups below, or they find nothing.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as R.id.music_controls.
            viewStub.setInflatedId(ViewStub.NO_ID);
            final View inflated = viewStub.inflate();
            if (inflated == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility. Previous, next, shuffle and repeat only need the click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to the rows do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelResId == -1) {
            appLabelResId = ShareDefaults.resolve(this);
        }


        boolean trackInfoPending = false;
        // Restores the track-info dialog after recreation. trackInfoPending is true if the dialog
        // was showing or if a lookup was still running, which is marked by a saved pending item.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO_DIALOG);
            infoVisible = trackInfoPending;
            badHtml = savedInstanceState.getString(BUNDLE_EXTRA_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_EXTRA_PENDING_TRACK_INFO);
            trackInfoPending |= (pendingTrackInfoItem != null);
            titleText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_TITLE);
            albumText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_ALBUM);
            artistText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_ARTIST);
            yearText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_YEAR);
            shoutcastText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST);
            descriptionText = savedInstanceState.getString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION);
            // Defaults to 0 because onSaveInstanceState writes this key only while the dialog is
            // showing and its scroll view exists.
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_EXTRA_SHOWING_TRACK_INFO_POSITION, 0);
            statusText = savedInstanceState.getString(BUNDLE_EXTRA_STATUS_TEXT);
            // setTrackTitle also writes statusText, so the restored title survives another
            // recreation.
            if (statusText != null)
                setTrackTitle(statusText);
            // A refresh indicator that was requested but not yet shown is shown once
            // onCreateOptionsMenu runs on the new instance.
            refreshPending = savedInstanceState.getBoolean(BUNDLE_EXTRA_REFRESH_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_EXTRA_NEED_REFRESH_BUTTON);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_EXTRA_PLAYLIST_EXPANDABLE);

        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so after recreation autoPlayTrack stays -1
        // and no track is auto-played again.
        if (intent != null && savedInstanceState == null) {
            // -1 means the intent named no track to play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Auto-play happens only on a fresh launch that did not come from the notification, so
        // rotating the screen or tapping the notification does not restart playback.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // There are three paths. An expandable list that is not loaded is read from the saved file
        // with a maximum age. A fixed list is built from resources straight away. A list the
        // manager already holds only has its flags restored here.
        final boolean playlistLoading = Audio491684_PlaylistManager.isLoading(this);
        if (!playlistLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491684_track_types, R.array.Audio491684_track_files);
            if (playlistExpandable) {
                // An expandable list always gets the refresh action in the options menu.
                needRefreshAction = true;

                // Otherwise a saved playlist up to one day old is reused.
                long loadPlaylistMaxAge = 0; // always reload while track info is shown
                if (!infoVisible && !trackInfoPending)
                    loadPlaylistMaxAge = ONE_DAY_MS;
                // The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, so playlist
                // stays null until then, and refreshAdapter and the sync task wait for it.
                loadPlaylistWithMaxAge(loadPlaylistMaxAge);
            } else {
                // A fixed list is built right away from the four resource arrays, with the same id
                // string that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio491684/playlist_925706_405493_491684";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio491684_track_files, R.array.Audio491684_track_titles,
                        R.array.Audio491684_track_descriptions, R.array.Audio491684_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // The modes come from the mode getters, so the built list starts with the stored
                // preferences and matches the indicators.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                // Creates the adapter. Auto-play happens here only if the service is already
                // bound; otherwise onServiceConnected handles it.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio491684_track_types, R.array.Audio491684_track_files);
                // On recreation, the flags restored from the bundle are kept and not recomputed.
                needRefreshAction = playlistExpandable;
            }

            if (Audio491684_PlaylistManager.isExpanding(this)) {
                // An expansion already running in the manager shows the indicator, which
                // PLAYLIST_EXPANDED or an expansion error hides again.
                showRefreshing();
            }
        }

        // Makes the hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads into this same layout again.
        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the accent becomes the contrast colour of the toolbar's primary colour. If there is
     * no toolbar theme, the accent keeps its previous value. Any other value is used as the accent
     * directly.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                vibrantColor = ThemeUtils.getEmphasisColor(ThemeUtils.getThemeTextColor(this, toolbarTheme));
                accentColor = vibrantColor;
            }
        } else {
            accentColor = vibrantColor;
        }

        // Shuffle and repeat indicators use the muted inactive colour, and every other control
        // uses the accent. setShuffleMode and setRepeatMode switch an indicator to the accent when
        // its mode is on.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // With a toolbar theme, the inactive tint is derived from the theme's text colour and
            // the accent. Without one, inactive equals the accent, and the shuffle and repeat
            // indicators then look the same whether their mode is on or off.
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColor(this, toolbarTheme), accentColor);
        }

        // Play, pause, previous and next, the title and both time texts all take the accent
        // colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int vibrantColor) {
        // -1 means the swatch produced no colour. The background is then left as it is, but the
        // text colour is still applied.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantColor);
        // The shuffle and repeat indicators are tinted again for the modes they show.
        updateModeIndicators();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused until removeDialog. The track-info dialog
        // gets fresh content in onPrepareDialog each time it is shown. The progress dialog is
        // removed after every lookup, so it is built anew each time.
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by button or by cancel both clear infoVisible, so
                                // the dialog is not reopened after recreation.
                                infoVisible = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog){
                                infoVisible = false;
                            }
                        })
                        .create();


            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling also clears the pending item, so the lookup is not restarted
                        // after recreation.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Runs only when a task was set. With no task, the cancel still closes
                            // the dialog, but pendingTrackInfoItem stays and the managed dialog is
                            // kept for reuse.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fills the views from the fields each time the dialog is shown, including a
                // dialog restored after recreation.
                updateTrackViews(this);
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The lookup starts on prepare, not on click, so a progress dialog restored after
                // rotation restarts the lookup from the saved pending item.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose last lookup came back empty is not queried again.
                        // Its info is shown empty straight away.
                        if (!isNewBadHtml(item.uri)) {
                            // The empty result makes fillTrackInfo leave the Shoutcast section
                            // empty and show only the item's title and description.
                            showTrackInfo(this, item, LoadResult.empty());
                            break;
                        }
                        pendingTrackInfoItem = item;

                        // The stats go to the dialog. A failed lookup records the URI, so the next
                        // request for the same stream skips the network, and says so.
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
                                new TrackDownloadCallback(this, item), new TrackInfoErrorRunnable(this));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        pendingTrackInfoItem = item;
                        // Assets and URLs share this result listener. Only the task that reads the
                        // metadata differs, and both keep the same pendingTrackInfoItem until the
                        // result arrives.
                        final TrackInfoCallback listener = new TrackInfoResultCallback(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String trackFileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                                // A dialog restored before the list has loaded has no folder.
                                if (folder != null && !"".equals(folder))
                                    trackFileName = folder + "/" + trackFileName;
                                // AssetManager.openFd throws an IOException both for a missing
                                // asset and for one stored compressed, and either case takes the
                                // catch path below.
                                final AssetFileDescriptor afd = getAssets().openFd(trackFileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // The empty result is posted rather than shown inline, so it runs
                                // after onPrepareDialog returns.
                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            trackInfoTask = urlTask;
                            // Anything that is neither a live stream nor an asset is looked up by
                            // its URI.
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to look up, for example after the lookup was cancelled, the
                    // progress dialog is removed once preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Task state is cleared at once, so a cancel that arrives now finds nothing to stop. The
     * dialog swap is posted to the activity's handler, so it runs on the main thread no matter which
     * thread delivers the result.
     */
    static void showTrackInfo(final Audio491684 activity, final AudioItem item, final LoadResult result) {
        stopTrackInfoLoading(activity);
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // fillTrackInfo runs before showDialog, so updateTrackViews, called from
                    // onPrepareDialog, reads the new fields and not the previous item's.
                    activity.fillTrackInfo(item, result);
                    // New info always opens at the top. Only a restored dialog gets back its saved
                    // scroll position.
                    resetTrackInfoScroll(activity);
                    activity.infoVisible = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                    activity.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the running track info lookup, so a new one can start.
     */
    static void stopTrackInfoLoading(Audio491684 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * A dialog for a new item opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio491684 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while the dialog is shown.
     */
    static void updateTrackViews(final Audio491684 activity) {
        TextView tv = null;
        // After recreation, this flag comes from the saved state, and the fields below
        // come from the bundle, not from a new lookup.
        if (activity.infoVisible) {
            // Nothing can be filled before onCreateDialog has inflated the dialog view.
            if (activity.trackInfoView != null) {
                tv = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows a placeholder text. Every other section is hidden
                    // instead when empty.
                    if (activity.titleText != null && activity.titleText.length() > 0) {
                        tv.setText(activity.titleText);
                    } else {
                        tv.setText(activity.getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) activity.trackInfoView.findViewById(R.id.artist_text);
                // Each section is hidden completely, including its heading and divider
                // line, when its text is null or empty. fillTrackInfo always empties
                // artist, album and year.
                if (activity.artistText != null && activity.artistText.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(activity.artistText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) activity.trackInfoView.findViewById(R.id.album_text);
                if (activity.albumText != null && activity.albumText.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(activity.albumText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) activity.trackInfoView.findViewById(R.id.year_text);
                if (activity.yearText != null && activity.yearText.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(activity.yearText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) activity.trackInfoView.findViewById(R.id.shoutcast_text);
                if (activity.shoutcastText != null && activity.shoutcastText.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(activity.shoutcastText);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                final View descHeading = activity.trackInfoView.findViewById(R.id.description_heading);
                final View descLine = activity.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) activity.trackInfoView.findViewById(R.id.description_text);
                if (activity.descriptionText != null && activity.descriptionText.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(activity.descriptionText);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll position is restored only in this branch. Without a
                        // description, trackInfoScrollY is not applied when the dialog is filled.
                        final ScrollView scrollView =
                                (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, activity.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void fillTrackInfo(AudioItem item, LoadResult result) {
        String description;
        // With a result, the track title gains the song title after a blank line. For example,
        // "Radio" and "Song" give "Radio", an empty line, then "Song", using the platform line
        // separator. The stream statistics go into the shoutcast section.
        if (result != null && result != LoadResult.empty()) {
            final String EOL = System.getProperty("line.separator");
            titleText = result.getSongTitle().length() > 0
                    ? item.title + EOL + EOL + result.getSongTitle() : item.title;
            // A non-zero status counts as online.
            description = getString((result.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + EOL
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + EOL
                    + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + EOL
                    + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + EOL
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            titleText = item.title;
            description = "";
        }
        shoutcastText = description;
        artistText = "";
        albumText = "";
        yearText = "";
        descriptionText = item.description;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean isNewBadHtml(String url) {
        // A null URL is never new. Any other URL is new unless it equals the last one that
        // returned nothing.
        return (url != null && !url.equals(badHtml));
    }

    //region Ad handling
    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();

        final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Uses the same layout as onCreate, so a delayed load fills the same ad slot.
        AdHelper.loadContentAd(this, layout);
    }

    //endregion Ad handling

    //region lifecycle
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made in preferences applies when the screen returns.
        playerType = PodcastPreferences.getPlaybackType(this);
        // Binds once. The flags stop a second bind while one is pending or already made. onStop
        // unbinds and resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev405493.app925706.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
            // serviceBinding stays true after the connection completes, and only onStop resets it.
            // The guard above therefore blocks a second bind until the screen stops.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps registrations paired.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceReceiverFilter =
                    new IntentFilter(BROADCAST_STATE_CHANGED);
            audioServiceReceiverFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            audioServiceReceiverFilter.addAction(BROADCAST_POSITION_CHANGED);
            audioServiceReceiverFilter.addAction(BROADCAST_TRACK_CHANGED);
            audioServiceReceiverFilter.addAction("com.mivorio.dev405493.app925706.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
            }

        }

        // The download cache is bound while the screen is shown.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter();
            for (String name : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                    "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" }) {
                cacheFilter.addAction("com.mivorio.dev405493.app925706.AudioCache.broadcast." + name);
            }
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerReceiverFilter.addAction("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.broadcast.ERROR");
            playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
            }
        }

        // audioService survives onStop until onDestroy, so the controls are refreshed from the
        // previous reference even before the new binding completes.
        updatePlayerUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still saving it.
        if (playlistExpandable) {
            if (!Audio491684_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an interrupted
            // pass never redraws the rows.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even while the bind is still pending, so the connection is always released when
        // the screen stops.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache reference is cleared here, while audioService stays set until onDestroy.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped. The helpers look them up again on next use, and the progress
        // updater stops once seekBar is null.
        titleView = null;
        seekBar = null;
        // The receiver that would hide the indicator after an expansion is unregistered above, so
        // the indicator is collapsed here rather than left spinning.
        hideRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info lookup, so its listener does not post dialogs for a destroyed
        // screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Written on every pause, so the list position and player state are on disk even if the
        // process ends while in the background.
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Saves the first fully visible row (0 if no row is fully visible), plus the player state and
     * current index. These go to this activity's own preferences, not the named file used for
     * repeat and shuffle modes. refreshAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        int firstVisibleRow = -1;
        // Nothing is written without a layout manager.
        if (layoutManager != null) {
            firstVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleRow == -1)
                firstVisibleRow = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null)
                return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;
            editor.putInt("listIndex", firstVisibleRow);
            // Without a playlist only listIndex is written. The stored player state and current
            // track keep their earlier values.
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the values are on disk before the screen is paused.
            editor.commit();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set after onPause has run, so it stays true until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is running. Its presence makes onCreate
        // restart the lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_EXTRA_PENDING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(BUNDLE_EXTRA_LAST_BAD_HTML, badHtml);
        outState.putBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO_DIALOG, infoVisible);
        // The scroll position is read from the live view, and only while the dialog is showing.
        if (infoVisible && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_EXTRA_SHOWING_TRACK_INFO_POSITION, trackInfoScrollY);
            }
        }
        // The dialog texts are saved whether or not the dialog is open. They only show again if
        // infoVisible is also restored as true.
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_TITLE, titleText);
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_ALBUM, albumText);
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_ARTIST, artistText);
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_YEAR, yearText);
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST, shoutcastText);
        outState.putString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION, descriptionText);
        outState.putBoolean(BUNDLE_EXTRA_REFRESH_PENDING, refreshPending);
        outState.putBoolean(BUNDLE_EXTRA_NEED_REFRESH_BUTTON, needRefreshAction);
        outState.putBoolean(BUNDLE_EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning from the background, an expanded list is expanded again and a saved one
        // is reloaded if it is older than a day. Any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            onPlaylistExpandable(Audio491684_PlaylistManager.getStatus(this));
        }
    }

    private void onPlaylistExpandable(final PlaylistStatus status) {
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistWithMaxAge(ONE_DAY_MS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used for the system write-settings screen. If the permission was
        // granted there, the remembered request continues with the storage check. Otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    // The stored request code and row are passed back in. checkStoragePermission
                    // stores them again and then either acts at once or asks for the storage
                    // permission.
                    checkStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 (ringtone, notification, alarm) map to ringtone types 1, 2 and
        // 4. A result of 0 is PERMISSION_GRANTED.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    // pendingRingtoneType carries the row that checkStoragePermission stored,
                    // which setRingtone receives as trackIndex.
                    setRingtone(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared for every request code, including those passed on to super.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    //endregion lifecycle

    //region option menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Without sharing, the share item is removed entirely rather than just hidden.
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when a refresh action is needed. A show request made
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshing();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMode != null) shuffleMode.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int repeatItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each repeat mode maps to its radio item. A mode without a case leaves the off
                // item checked.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                final MenuItem repeatMenuItem = subMenu.findItem(repeatItemId);
                if (repeatMenuItem != null) repeatMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat items need a playlist. Without one they count as unhandled and go to the
                // superclass.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                String content = "";
                // Share text, in order of preference: the now-playing text plus the URI of a
                // remote track; then a description of the playlist's current item; then the app
                // name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        content = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem podcastItem = audioService.getCurrentItem();
                    if (podcastItem != null && podcastItem.isRemote()) {
                        if (content.length() > 0)
                            content += " ";
                        content += podcastItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its text in the listening_to string.
                    content = describeTrack(playlist.getCurrentItem());
                }
                if (content.length() == 0) {
                    // Falls back to the app label resolved in onCreate through ShareDefaults.
                    content = getString(R.string.listening_to, ShareDefaults.getText(this, appLabelResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can restore it
                // when the expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as a start command carrying its stop action, not as
                    // a direct method call.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        if (handled)
            return true;
        if (super.onOptionsItemSelected(item))
            return true;
        return false;
    }


    //endregion option menu

    private String describeTrack(AudioItem item) {
        // Builds "title (details)" from the non-empty artist, album and year, then adds the URI
        // for remote items. For example, with title "Song": artist "A", album "B" and year "C"
        // give "Song (A, B, C)"; no artist with album "B" and year "C" gives "Song (B, C)"; only
        // year "C" gives "Song (C)". A title with no details stays as it is. The result is always
        // wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum)
                            details += ", " + album;
                        if (hasYear)
                            details += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details += year;
                    } else {
                        details += album;
                        if (hasYear)
                            details += ", " + year;
                    }
                    title = details + ")";
                }
                // For a remote item, the URI follows the title after a space. Local items show the
                // title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title, the text is the URI alone. With no URI either, the listening_to
                // string is filled with an empty text.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.action.SAVE", null, this, Audio491684_PlaylistManager.class);
        // Save, load and expand all use this same JSON file name, so all three act on one saved
        // list.
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", "Audio491684_playlist.json");

        // The playlist is handed over through the manager's static field before the service
        // starts, because the save intent carries only the file name.
        Audio491684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it to the same JSON
     * file. The seed playlist carries the current repeat and shuffle modes. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio491684_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio491684/playlist_925706_405493_491684";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        // The seed list goes through the manager's static field, the same handover savePlaylist
        // uses.
        Audio491684_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491684_track_files);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491684_track_titles);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491684_track_descriptions);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491684_track_types);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", "Audio491684_playlist.json");
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshing();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or older than maxAgeMilliSecs, which then triggers an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491684.PlaylistManager.action.LOAD", null, this, Audio491684_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME", "Audio491684_playlist.json");
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    // Applies the service's state to a newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded list. The caller's playlist field
        // already points at the loaded list in both callers.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign the loaded list to playlist first, so this compares the
                // service list with the newly loaded one.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing different tracks keeps its own list. Returning here means
                    // the loaded list is not handed to it.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is searched for in the loaded list, first
                    // as an item and then by URI. An index that is still invalid leaves the loaded
                    // list's own index in place.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but its item 3 is no longer its
                    // current item, that item is searched for in the loaded list. If it is found
                    // at 5, the loaded list's current index becomes 5. If neither search finds it,
                    // index is -1, fails isValidIndex, and the loaded list keeps its own index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service has a list, including the case where its list already
                // matches, so the loaded list always shows the service's player state.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            // A service with no list receives the loaded list as it is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False when the cache service is not bound or the name is null or empty, so such entries
        // count as not cached. The entry's file name is the downloaded file's own path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    //region permissions
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // pendingRingtoneType holds the row position here. setRingtone receives it as trackIndex.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // A non-zero result means the permission is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog asks again with the same request code. Any other button, or a
            // cancel, drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, so
                                        // onRequestPermissionsResult receives the same code and
                                        // maps it to the right sound type.
                                        ActivityCompat.requestPermissions(Audio491684.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult, which acts on a grant and then
            // clears both pending values.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the request is carried out now. Request code 3 maps
        // to ringtone type 4.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Opens the system screen that lets this package change settings. Its result comes back to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // Opens the write-settings page for this app's own package instead
                                // of the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev405493.app925706"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and a
     * phone radio for type 1. Each failure shows a toast and starts nothing.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Compares with the value of Environment.MEDIA_MOUNTED. Any other state, such as removed
        // or read-only, stops the request with a toast.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // An out-of-range row gives null here and ends in the selected-item toast.
        AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only type 1, the ringtone, needs a phone radio. Notification and alarm sounds are
        // allowed without one.
        if (!hasPhoneService() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneReceiver is registered for this service's RINGTONE_SET and ERROR actions
        // while the screen is started.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Accepts only 1, 2 and 4. Any other value throws IllegalArgumentException, so callers may
     * pass only these types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }
    //endregion permissions

    //region ui
    private SharedPreferences getModePreferences() {
        // A named preferences file for the repeat and shuffle modes. It is separate from
        // Activity.getPreferences(int), which holds the scroll and player state.
        return getSharedPreferences("com.mivorio.dev405493.app925706.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
            // throw. The playlist and service fallbacks apply only when no preferences file is
            // returned.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getModePreferences();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // A missing key gives SEQUENTIAL. A stored string that is not a ShuffleMode name makes
            // valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The screen's list is shuffled every time SHUFFLE is chosen, even when shuffle was
            // already on, so each tap reorders it again.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when isSame does not report it as this screen's
            // list, so one list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // getShuffleMode reads this key, so the choice persists across launches.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent. Indicator taps pass a message, which shows in
        // the reused toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is updated first, so the mode applies to the track that is playing before
        // the indicator changes.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getModePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key that getRepeatMode reads, so the mode persists across
                // launches.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null)
            return;
        int color;
        // SHUFFLE keeps whatever icon is showing and only switches the tint to the accent.
        // SEQUENTIAL and unknown modes reset the icon and use the inactive tint.
        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null)
            return;
        int color;
        // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon
        // and differ only in tint, inactive versus accent.
        switch (repeatMode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void updateModeIndicators() {
        // The getters read the stored preferences first, so the indicators follow the saved modes
        // rather than any single list's fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list. Exactly one of the two
        // buttons is visible at any time.
        final boolean showPause = playing && isServicePlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick mode toggles replace its text instead of queueing
            // several toasts.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use and kept. Unlike titleView and seekBar, onStop does not clear it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText mirrors the title even when the view is missing. It is saved with the
        // instance state and compared against the no-track label elsewhere.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void stopBlinking() {
        // Does nothing until currentTimeView has been looked up, which happens on the first
        // setCurrentTimeText. A blinker running before that is not stopped here.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isServicePlayingPlaylist() {
        // Most controls, and every AudioService broadcast handled here, are gated on this check.
        // Playback of another list leaves this screen idle.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void playTrack(int index) {
        // The index is set on the list even when nothing can be played. The service is started
        // only if the adapter has an item at that index.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            // The service always receives this screen's list before the play command, so choosing
            // a row moves the service away from any other list it was playing.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // When the service is not bound yet, the play intent is also used to bind.
            // onServiceConnected then refreshes the UI, which is why this returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created once. Later calls only give it the new playlist, so its listeners
        // stay the same.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio491684));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to 0 if none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is stopped, or
                // when it is paused on a different list. A service paused on this list is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without auto-play nothing else is done, and autoPlayOnStart is already false.
                if (!autoPlayOnStart)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            // Reached after any auto-play attempt, whether or not a track started, so neither flag
            // triggers auto-play again.
            autoPlayOnStart = false;
        }
    }

    private void updatePlayerUi() {
        // Looked up fresh each time, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                // The seek bar's maximum is the duration, so progress values and seek targets are
                // positions on the service's own scale.
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing or the no-track label is shown, so an
                // error message already in the title stays visible.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                String positionText;
                // -1 means the service has no position yet, which is shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second progress loop. progressUpdater keeps rescheduling itself
                // while playback lasts.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this list.
                    // Progress set by code is ignored.
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });
            // The buttons follow isPlaying, so a paused service on this list shows the play
            // button.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Not playing this list, so every control is reset to its idle state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the service this list and restarts from the start of the
                // current track, or of track 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0; // restart the track

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Without the service playing this list, previous and next only move the selection
            // within the list.
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Without the service on this list, moving the selection only redraws the rows.
                // Play then starts from the new current index.
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE according to the stored mode, and shows a
            // toast naming the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast naming the new
            // mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion ui
    //region contextMenu

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The item id is the row position. -1 marks an item not tied to a row, which goes straight
        // to super.
        if (id != -1) {
            final int group = item.getGroupId();
            switch (group) {
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Setting the pending item before showDialog lets onPrepareDialog
                            // start the lookup, and lets onSaveInstanceState carry it across a
                            // rotation.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case 1:
                    // Each sound type first needs write-settings access and then storage
                    // permission. Request code 1, 2 or 3 carries the type through both steps,
                    // along with the row.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(1, id);
                        else
                            requestWriteSettingsPermission(1, id);
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(2, id);
                        else
                            requestWriteSettingsPermission(2, id);
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            checkStoragePermission(3, id);
                        else
                            requestWriteSettingsPermission(3, id);
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Unlike the options-menu share, this describes the chosen row rather than
                        // what the service is playing.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String content = describeTrack(audioItem);
                                if (content.length() == 0) {
                                    content = getString(R.string.listening_to, ShareDefaults.getText(this, appLabelResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, content);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code. PendingIntents that
                            // differ only in extras would otherwise match and replace one another.
                            final int SAMPLE_PI_IDREQUEST = IdGenerator.next();

                            Playlist pl = playlist;
                            String title = audioItem.title;
                            // The launch intent targets AudioService directly with a play action
                            // and the row index, plus what the service needs to rebuild this list:
                            // the playlist id, the manager's action prefix and a nested load
                            // intent.
                            Intent launchIntent = new Intent("com.mivorio.dev405493.app925706.audio.action.PLAY", null, this, AudioService.class);
                            launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", id);
                            launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_ID", pl.id);
                            }
                            launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio491684_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                                launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.TITLE", title);

                            Intent loadPlaylistIntent =
                                    Audio491684_PlaylistManager.createLoadIntent(this, "Audio491684_playlist.json");
                            launchIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // The launch intent plays the track once its download completes. The
                            // nested load intent lets the service rebuild the playlist from the
                            // saved JSON file.
                            PendingIntent pi = PendingIntent.getService(this, SAMPLE_PI_IDREQUEST,
                                    launchIntent, 0);
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    // The bound cache service is called directly. Otherwise the
                                    // same request goes out as a DOWNLOAD intent, and startService
                                    // starts the cache service if it is not running.
                                    audioCacheService.download(audioItem.uri, false, true, pi);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY_INTENT", pi);

                                    startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                // Returning here only on success lets a null PendingIntent fall
                                // through to the error toast.
                                break;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download only. The fallback intent sets AUTOPLAY to false and
                                // carries no launch intent.
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent queueIntent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", false);

                                startService(queueIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel needs the bound cache service and has no intent fallback, so it does
                    // nothing while unbound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play and play-downloaded both go through playTrack with the row index.
                    playTrack(id);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service is playing.
                        boolean doPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (doPause) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean doStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (doStop) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            final Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        // For the current track, the player seeks to 0 and the cached position is
                        // cleared. For any other row, only the cached position is cleared, which
                        // needs the cache service.
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                // The cached position is keyed by the row's URI.
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Deletes through the bound cache service when possible. Otherwise the
                            // request is sent as a service intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent clearIntent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                clearIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", audioItem.uri);

                                startService(clearIntent);
                            }
                        }
                    }
                    break;

                default:
                    // An unknown group goes to the superclass instead of returning true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }
    //endregion contextMenu

    //region Bundle EXTRAS keys
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    //endregion Bundle EXTRAS keys


    //region progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    //endregion progress

}
