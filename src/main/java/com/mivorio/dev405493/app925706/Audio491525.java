/*
 * An Android screen that lists a fixed set of audio tracks in a RecyclerView and controls playback
 * through a bound AudioService, with downloads handled by a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or, when it is expandable, loaded, expanded and
 * saved by Audio491525_PlaylistManager. That service hands the playlist back through a static
 * setter and getter and announces each outcome with a local broadcast to PlaylistManagerReceiver.
 * Shuffle and repeat modes are stored in a private preferences file and copied onto both the
 * activity's playlist and the service's. Player broadcasts and a once-a-second poller keep the
 * title, seek bar, times and play/pause buttons current. Receivers and service bindings are set up
 * in onStart and released in onStop.
 */
package com.mivorio.dev405493.app925706;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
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

public class Audio491525 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids for showDialog. onCreateDialog builds the dialog for each id and onPrepareDialog fills
     * it: the progress dialog starts a lookup, and the info dialog shows the result.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstRun = true;

    /**
     * These request codes also name the sound to set: requestStoragePermission and
     * onRequestPermissionsResult map 1, 2 and 3 to RingtoneManager TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_SOUND_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Both are -1 when nothing is pending. They carry the request code and the playlist row index
     * across the confirm dialogs, the permission prompt and the write-settings screen, and are
     * reset to -1 once a request finishes or is dropped. pendingRingtoneType holds a row index,
     * which setRingtone takes as its first argument.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Shared by every instance of this screen, because the field is static; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.AppInfo parentChecker = new MivorioActivity.AppInfo();

    /**
     * -1 until onCreate resolves it through ShareDefaults; the share actions pass it to
     * ShareDefaults.getText when no track text is available.
     */
    int appLabelResId = -1;

    /**
     * Reset from PodcastPreferences each time the screen starts.
     */
    private PlaybackType playbackMode = PlaybackType.STREAM;

    /**
     * Receivers registered while the activity is started.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and nulls the field, so a start/stop cycle never registers the same receiver
     * twice.
     */
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all four receivers register through it, so they receive only
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created when the cache service connects and cancelled in onStop; while it is set, a worker
     * thread may be reading the playlist and both services.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stores the request code and row index first, because the dialog buttons and
     * onRequestPermissionsResult read them back from the fields. When WRITE_EXTERNAL_STORAGE is
     * already granted, setRingtone runs at once; otherwise the system prompt is shown, preceded by
     * a confirm dialog when a rationale is due. Example: code 2 with index 5 and the permission
     * granted calls setRingtone(5, TYPE_NOTIFICATION), then clears both fields.
     */
    private void requestStoragePermission(final int requestCode, final int type) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = type;
        // The three ringtone context items reach this only after canWriteSettings returned true,
        // or after onActivityResult found the write-settings permission granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user has seen it.
                String message = getString(R.string.file_save_permission_request);
                // The OK and Cancel buttons share one listener and are told apart by whichButton;
                // dismissing the dialog in any other way goes to the cancel listener.
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The code is read from the field at click time, so the
                                        // answer reaches onRequestPermissionsResult under the same
                                        // code the context menu chose.
                                        ActivityCompat.requestPermissions(Audio491525.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    }
                                    // Cancel, or any other button, drops the pending request so a
                                    // later permission result cannot set a sound.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Dismissing the rationale dialog also drops the request.
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // The request code decides the RingtoneManager type; type here is the row index,
                // despite its name.
                case PERMISSION_RINGTONE_REQUEST_CODE: {
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE: {
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_ALARM_SOUND_REQUEST_CODE: {
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The direct path finishes here, so nothing is left pending for
            // onRequestPermissionsResult.
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age the
     * caller accepts. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR. onCreate passes one day, or 0 while a track info dialog is
     * being restored; onRestart passes one day.
     */
    private void loadPlaylistFromCache(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.LOAD",
                null, this, Audio491525_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
                "Audio491525_playlist.json");
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        // Nothing is returned here; the playlist itself is picked up later through
        // Audio491525_PlaylistManager.getCurrentPlaylist.
        startService(loadIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio491525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the options menu from audio_list_options_menu, then removes the share and refresh
     * items when their features are off. The refresh item is kept only for playlists that need
     * expanding, and its reference is stored for the refresh animation.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item stays in the action bar and gets the share icon; with it
        // off, the item is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The menu can be built after expandPlaylist has already asked for the animation.
        // progressWhenReady records that request, so the animation starts here once the item
        // exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu along with false and decides the final
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and reset to null when the refresh
     * item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested while no menu item existed; it is saved across
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * True for playlists that are expanded from their resource arrays. It decides whether the
     * refresh item is kept and is saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Checks the submenu items that match the modes stored in preferences, so the menu reflects
     * changes made with the indicator buttons. Example: a stored repeat mode of ONE_TRACK checks
     * repeat_mode_single, and a stored shuffle mode of SHUFFLE checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int menuItemIndex = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(menuItemIndex);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemIndex = R.id.repeat_mode_off;
                // repeat_mode_off stays selected when the stored mode matches none of the three
                // cases.
                switch (repeatMode) {
                case OFF:
                    menuItemIndex = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    menuItemIndex = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemIndex = R.id.repeat_mode_all;
                    break;
                }
                MenuItem menuItem = submenu.findItem(menuItemIndex);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only when the service is bound, this screen has a playlist, and that playlist is the
     * one the service holds. Button handlers, broadcast handling and the seek bar all use it to
     * tell this screen's playback apart from another list's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * An item counts as handled only when a case sets handled to true; otherwise the result comes
     * from the base class's onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track: {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        }
        // The shuffle items apply the mode but leave handled false, so the base class still sees
        // the selection.
        case R.id.shuffle_mode_off: {
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        // With no playlist the repeat items change nothing, and the base class decides the result.
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        }
        // Builds plain text for a share chooser. The text comes first from the service's
        // now-playing text, then from the playlist's current track, and finally from the default
        // share text.
        case R.id.share: {
            String message = "";

            // The now-playing text is skipped when it is empty or equals the no_track string. A
            // remote item's uri is appended after a space. Example: text T and a remote item with
            // uri U give listening_to(T) followed by a space and U.
            if (audioService != null && audioService.hasCurrentTrack()) {
                // Get the current title
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                {
                    // Add the current song info to be shared
                    message = getString(R.string.listening_to, title);
                }

                AudioItem activeItem = audioService.getCurrentItem();
                if (activeItem != null && activeItem.isRemote()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message += activeItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a current service track, the playlist's own current row is described,
                // but only when it has one (the index is not -1).
                message = describeTrack(playlist.getCurrentItem());
            }
            // Only an empty message falls back to the default share text.
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                    ShareDefaults.getText(this, appLabelResId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

            startActivity(shareIntent);
            handled = true;
            break;
        }
        // The list position and player state are saved before expanding, so refreshAdapter can
        // scroll back to the same row when the expanded playlist arrives.
        case R.id.refresh: {
            handled = true;
            // expandPlaylist also starts the refresh animation; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it again.
            savePlaybackState();
            expandPlaylist();
            getBroadcastEvent();
            getActivityTitleForAnalytics();
            break;
        }
        // The stop command goes to the service's own class with the service's stop action, as a
        // started-service intent, and not as a direct call.
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }
        default:
            handled = false;
            break;
        }

        // Only an unhandled item is passed to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the control bar. Play hands this screen's playlist to the service and starts the
     * current row. Previous and next move either the service or, when the service is busy with
     * another list, only this list's cursor. The two indicator buttons change and store the
     * shuffle and repeat modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play does nothing until the service is bound. The playlist's current index is sent as
        // the track to play, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the intent is sent, so the index in
                // the intent refers to this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                startService(intent);
                getBroadcastEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service is playing this list, the service moves to the previous track and
            // its broadcasts update the screen.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Only the local cursor moves here; the adapter is redrawn so the selected row
                // shows the change.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button switches between SEQUENTIAL and SHUFFLE and shows a short toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's, updates the
     * indicator, and stores the mode name under PLAYLIST_MODE. The toast message is optional; the
     * menu items pass null.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, @Nullable final String toastMessage) {
        Playlist internalPlaylist = playlist;
        if (internalPlaylist != null) {
            internalPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                internalPlaylist.shuffle();
            }
        }

        // The service may hold a different list or the same list instance; both cases are handled
        // below.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from the freshly
            // shuffled local list, or when there is no local list. When both are the same
            // instance, the orders already match and the list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (internalPlaylist == null || !servicePlaylist.hasSameOrder(internalPlaylist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode call reads the new value.
        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEdit = settings.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEdit.commit();
            }
        }
        // Null or empty messages show no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses a single Toast, so quick taps on the indicators replace the text instead of queuing
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file that holds only the shuffle and repeat modes. It is separate from
     * getPreferences, which savePlaybackState and refreshAdapter use for the list position.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.mivorio.dev405493.app925706.AudioActivity", MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the inactive color; SHUFFLE tints it
     * with the active color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            @ColorInt Integer makeColor = null;
            switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                makeColor = inactiveTintColor;
                break;
            }
            case SHUFFLE: {
                makeColor = tintColor;
                break;
            }
            }
            // A mode matched by neither case leaves makeColor null and falls back to the
            // sequential look.
            if (makeColor != null) {
                shuffleIndicator.setColorFilter(makeColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Stored preferences take precedence. When the key is missing, the SEQUENTIAL name is used as
     * the default. Enum.valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode currentMode = null;

        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            // An absent key yields SEQUENTIAL, so currentMode is set whenever the preferences
            // object exists.
            String modeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            currentMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // This chain runs only when getModePreferences returned null. It falls back to the local
        // playlist, then the service, then SEQUENTIAL.
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                currentMode = audioService.getShuffleMode();
            }
            else {
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return currentMode;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            @ColorInt Integer makeColor = null;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                makeColor = inactiveTintColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                makeColor = tintColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                makeColor = tintColor;
                break;
            }

            if (makeColor != null) {
                repeatIndicator.setColorFilter(makeColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this screen's playlist, whichever exist, redraws
     * the indicator, and stores the mode name under REPEAT_MODE. An optional toast follows.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, @Nullable final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            SharedPreferences.Editor prefsEdit = settings.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("REPEAT_MODE", repeatMode.name());
                prefsEdit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default; an unknown stored name
     * makes Enum.valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode currentMode = null;

        SharedPreferences settings = getModePreferences();
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            currentMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                currentMode = audioService.getRepeatMode();
            }
            else {
                currentMode = Playlist.RepeatMode.OFF;
            }
        }

        return currentMode;
    }

    /**
     * The save intent carries only the file name. The playlist itself goes to the manager through
     * the static setCurrentPlaylist, so it must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.SAVE",
                null, this, Audio491525_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
                "Audio491525_playlist.json");
        // The manager reads this static slot when it handles SAVE; PLAYLIST_SAVED reports
        // completion.
        Audio491525_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts an expansion of the resource track arrays by the playlist manager, which saves to the
     * JSON file afterwards. PlaylistManagerReceiver picks up the result on PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio491525_PlaylistManager.class);

        // This builder is given the playlist id, current modes and class name but no addTracks
        // call. The tracks come from the resource arrays named in the intent.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio491525/playlist_925706_405493_491525";
        playlistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.className = this.getClass().getName();

        Audio491525_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The four array ids name the files, titles, descriptions and types, which the manager
        // reads row by row.
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio491525_track_files);
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio491525_track_titles);
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio491525_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio491525_track_types);
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
                "Audio491525_playlist.json");
        // With this flag the manager saves after expanding, which is why PLAYLIST_EXPANDED does
        // not call savePlaylist itself.
        loadIntent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady, so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even when there is no menu item, so a menu built later does not
     * start a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The last text given to setTitleText. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    /**
     * Looked up in onCreate and dereferenced without a null check by playTrack, refreshPlaybackUi
     * and the state handler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * leaves it as it is.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called, so onStart does not bind again before the
     * connection arrives. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * This screen's list. onServiceConnected may replace it with the service's instance of the
     * same list, so both then share one cursor and player state.
     */
    private Playlist playlist;

    /**
     * Attaches or updates the adapter, scrolls to the saved row, and performs a pending auto-play
     * once a service is bound. It runs after a direct build in onCreate and after each loaded or
     * expanded playlist.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio491525));
            }
            else  {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex comes from savePlaybackState; 0 is used when nothing was saved.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play needs both a playlist and a bound service. When the service connects
            // later, onServiceConnected performs the same check instead.
            if (playlist != null && audioService != null) {
                // The index to auto-play
                if (autoPlayTrack >= 0) {
                    // Playback starts only when the service is preparing, or paused on another
                    // list, so a track already playing from this list keeps going.
                    boolean sameOrder = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameOrder)) {
                        playTrack(autoPlayTrack);
                    }
                    // Clearing both flags makes auto-play happen at most once, whether or not
                    // playTrack ran.
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }
                // The first start of the activity without a saved state
                else if (initialAutoPlay) {
                    boolean sameOrder = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !sameOrder)) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
        }
    }

    /**
     * True when the track arrays need expanding by the playlist manager. It drives saving in
     * onStop, reloading in onRestart, and the refresh item.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from the notification; it makes the first row start
     * playing once.
     */
    private boolean initialAutoPlay;

    /**
     * Set when the activity hands over state for a configuration change and cleared at the next
     * pause.
     */
    private boolean retainingConfig;

    /**
     * The list position and player state are written at every pause, so they survive leaving the
     * screen by any route.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the activity is being recreated for a configuration change; the base class
     * provides the returned object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the event name from the activity type: "Audio" lower-cased plus "_event" gives
     * "audio_event".
     */
    private static String getBroadcastEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both tints start from the same packed ARGB value; applyToolbarTheme replaces them, and
     * onCreate calls it once before any palette arrives.
     */
    @ColorInt
    private int tintColor = -536870913;
    @ColorInt
    private int inactiveTintColor = -536870913;

    /**
     * The toolbar palette color last applied to the control bar background; a white palette color
     * leaves it unchanged.
     */
    @ColorInt
    private int toolbarColor;

    /**
     * Chooses the active tint from the palette's vibrant color and a dimmer inactive tint from the
     * toolbar theme, then paints the control bar. Transport buttons, title and times get the
     * active tint; the shuffle and repeat indicators get the inactive tint.
     */
    private void applyToolbarTheme(@ColorInt final int vibrantColor) {
        // White stands for "no vibrant color". The active tint is then derived with
        // getEmphasisColor from the text color of the toolbar_theme attribute, if that theme
        // exists; otherwise the previous tint is kept.
        if (vibrantColor == android.graphics.Color.WHITE) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int bgColor = ThemeUtils.getThemeTextColor(this, themeId);
                tintColor = ThemeUtils.getEmphasisColor(bgColor);
            }
        }
        else {
            tintColor = vibrantColor;
        }
        // Without a toolbar theme the inactive tint equals the active one, so the indicators look
        // the same in both modes.
        inactiveTintColor = tintColor;

        // A theme id of 0 means the attribute is not set, and the inactive tint stays equal to the
        // active one.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            // Use a "tinted" color for inactive buttons based on the icon tint color
            inactiveTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColor(this, themeId), tintColor);
        }

        // Every view lookup is null-checked, because the controls come from a ViewStub that may
        // not have inflated.
        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txtNowPlaying = (TextView) findViewById(R.id.track_title);
        if (txtNowPlaying != null) {
            txtNowPlaying.setTextColor(tintColor);
        }
        TextView txtCurrentTime = (TextView) findViewById(R.id.time_current);
        if (txtCurrentTime != null) {
            txtCurrentTime.setTextColor(tintColor);
        }
        ImageView btnPrevious = (ImageView) findViewById(R.id.prev);
        if (btnPrevious != null) {
            btnPrevious.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnNext = (ImageView) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are painted inactive here whatever mode they show; onToolbarSwatchReady
        // repaints them for their modes.
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtTotalTime = (TextView) findViewById(R.id.time_total);
        if (txtTotalTime != null) {
            txtTotalTime.setTextColor(tintColor);
        }
    }

    /**
     * Receives the toolbar palette. A white main color leaves the control bar background
     * unchanged, while the vibrant color still goes to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt final int color, @ColorInt final int vibrantColor) {
        if (color != android.graphics.Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(vibrantColor);
        // The shuffle and repeat indicators are tinted again for the modes they show.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Looked up lazily by setTitleText and set to null in onStop and playTrack, so the next call
     * finds the view again.
     */
    private TextView titleView;
    /**
     * Flipped by each titleBlinker run to alternate the elapsed-time view between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * The content of the track info dialog. Each field is saved in onSaveInstanceState and
     * restored in onCreate, so an open dialog shows the same text after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is set before showDialog, read by onPrepareDialog
     * to start the lookup, saved as a parcel, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * True while the info dialog is open; the OK button, cancelling and recreation logic all
     * depend on it.
     */
    boolean showingTrackInfo;

    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of a stream whose lookup failed; isNewHtml compares against it so the same stream is
     * not queried again. It is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Cached lookups for the two buttons that updatePlayPauseButtons shows one at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Saves what onCreate needs to restore an in-flight or open track info dialog, the refresh
     * menu state, and the title text.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // A saved pending item tells onCreate that a lookup was running, and onCreate then asks
        // for a fresh playlist with a maximum age of 0.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the open dialog; otherwise the last stored value is
        // saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        // These flags let the recreated screen rebuild the refresh item and resume its animation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Wires up the controls and list, restores saved state, reads the launch extras, and then
     * obtains the playlist by one of three routes: wait for a manager operation already running,
     * load the cached expanded playlist, or build the list directly from resource arrays. The
     * toolbar tint is applied last.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio491525_activity_title);

        // The stub is replaced by the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps the id it has in that layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // If inflation gives nothing, the stub is hidden, and the later null checks on each
            // control skip the missing views.
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often.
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

        ImageButton btnPrevious = (ImageButton) findViewById(R.id.prev);
        if (btnPrevious != null) {
            btnPrevious.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next line dereferences it without a
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the share actions use it for their fallback text.
        if (appLabelResId == -1) {
            appLabelResId = ShareDefaults.resolve(this);
        }

        // gettingTrackInfo records whether a lookup was running when the state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh start, so a rotation does not replay auto-play.
        // Example: AutoPlayTrack 3 starts row 3 once the playlist and service are both ready.
        Intent intent = getIntent();

        boolean fromNotification = false;
        // A launch from the notification sets fromNotification, which keeps initialAutoPlay false.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch that did not come from the notification plays row 0, unless AutoPlayTrack
        // names another row first.
        initialAutoPlay = savedInstanceState == null && !fromNotification;

        // A manager operation already running from an earlier instance is not started again; its
        // broadcast will deliver the playlist to this receiver.
        if (Audio491525_PlaylistManager.isLoadingOrExpanding(this)) {
            // On recreation playlistExpandable and needRefresh were restored from the saved state,
            // so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio491525_track_types,
                        R.array.Audio491525_track_files);
                needRefresh = playlistExpandable;
            }
            // Only expanding shows the spinner; loading alone does not.
            if (Audio491525_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // When no manager operation is running, decide from the track types and files whether
            // the list must be expanded.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio491525_track_types,
                    R.array.Audio491525_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
                long expirationTime = 24 * 60 * 60 * 1000L;
                // While a track info dialog is shown or being fetched, the age limit passed to the
                // manager is 0 instead of a day.
                if (showingTrackInfo || gettingTrackInfo) {
                    expirationTime = 0;
                }
                loadPlaylistFromCache(expirationTime);
            }
            else {
                // A list that needs no expanding is built here without a service round trip, and
                // the adapter is filled at once.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio491525/playlist_925706_405493_491525";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio491525_track_files,
                        R.array.Audio491525_track_titles,
                        R.array.Audio491525_track_descriptions,
                        R.array.Audio491525_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = this.getClass().getName();

                // The modes come from preferences, so the list starts with the last shuffle and
                // repeat settings the user chose.
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Set initial rotation
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can give null, in which case displayRotation stays -1.
        if (disp != null) {
            displayRotation = disp.getRotation();
        }
        // Passing white takes the tint from the toolbar theme until onToolbarSwatchReady supplies
        // palette colors.
        applyToolbarTheme(android.graphics.Color.WHITE);
    }

    /**
     * Loads the content ad into the same layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private int displayRotation = -1;

    /**
     * -1 means no row is fully visible and is stored as 0. These values go to getPreferences,
     * which is separate from the mode settings in getModePreferences.
     */
    private void savePlaybackState() {
        // Without a layout manager nothing is saved.
        if (layoutManager != null) {
            int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example during a partial scroll; 0 is stored instead.
            if (topItem == -1) {
                topItem = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEdit = settings.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt("listIndex", topItem);
                    // playerState and currentTrack are written only when a playlist exists; commit
                    // writes them synchronously.
                    if (playlist != null) {
                        prefsEdit.putString("playerState", playlist.playerState.name());
                        prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    // Checks that on devices running Android 6 and above, the application has
    // permission to write settings.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    // A missing telephony service is treated as telephony being available.
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream, and, for ringtones, that the device has
     * telephony. If all checks pass, it hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. Each failed check shows a long toast instead.
     */
    private void setRingtone(final int index, final int type) {
        // getRingtoneTypeName is used in the error messages, so an unknown type throws before a
        // toast is shown.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedTrack = null;
            Playlist internalPlaylist = playlist;
            if (internalPlaylist != null) {
                // An invalid index leaves selectedTrack null and leads to the could-not-get-item
                // toast.
                if (internalPlaylist.isValidIndex(index)) {
                    selectedTrack = internalPlaylist.getItem(index);
                }

                if (selectedTrack != null) {
                    // Can't set ringtone for streaming tracks.
                    if (selectedTrack.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // Can't set ringtone on non-telephony devices.
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds can still be set on devices without
                        // telephony.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Set the new ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item itself plus the folder, which setRingtone
                        // reads from the playlist; SetRingtoneReceiver hears the RINGTONE_SET or
                        // ERROR broadcast.
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_FOLDER", internalPlaylist.folder);
                        intent.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings. Example: TYPE_ALARM gives the
     * alarm_sound string. Any other value throws IllegalArgumentException naming the type.
     */
    private String getRingtoneTypeName(final int type) {
        int messageIndex = -1;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            messageIndex = R.string.ringtone;
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            messageIndex = R.string.notification_sound;
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            messageIndex = R.string.alarm_sound;
            break;
        }
        }
        String typeName = "";
        if (messageIndex != -1) {
            typeName = getString(messageIndex);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Builds the "listening to" share text for a track.
     */
    private String describeTrack(final AudioItem item) {
        // The details in parentheses are built from the non-empty parts among artist, album and
        // year, joined by ", ". Examples: title T, artist A and year Y give "T (A, Y)"; title T
        // and album B give "T (B)"; a title alone stays "T".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title is used unchanged, without parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        // Neither artist nor album: the parentheses hold only the year.
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add their uri after a space. Example: "T (A)" with uri U becomes "T
                // (A) U".
                description = item.isRemote()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else {
                // With no title, the uri stands in for the description; with neither, the
                // description stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The result always passes through the listening_to format string, even when the
        // description is empty.
        return getString(R.string.listening_to, description);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is checked through the shared static helper, using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a ringtone request is still pending, it continues to the storage step; otherwise the
     * pending request is dropped. The base class sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Both fields must be set; a request already dropped by the dialog's Cancel button
                // is not resumed.
                if (pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingPermissionCode, pendingRingtoneType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies the stored row index with the type named by the request code, but only when the
     * first permission was granted. An empty grantResults array, as when the prompt is
     * interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_RINGTONE_REQUEST_CODE:
            // Only the first entry is checked, because each request asks for the single
            // WRITE_EXTERNAL_STORAGE permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_ALARM_SOUND_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Starts the info lookup that matches the pending item. Live streams use ShoutcastInfoTask,
     * assets use AssetInfoTask on an opened file descriptor, and other items use UrlInfoTask. The
     * progress dialog stays up until a callback or error path removes it.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Refilling on each show keeps a recreated info dialog in step with the trackInfo fields.
        if (id == DIALOG_SHOW_TRACK_INFO) {
            updateTrackInfoViews(this);
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied to a local variable because the fields are changed on the paths
            // below.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A stream uri that already failed is not queried again; the dialog opens at once
                // with only the item's title and description.
                if (item.type.isLiveStream()) {
                    // isNewHtml is false for a null uri as well as for the last failed one.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The stats go to the dialog; a failed lookup records the uri and says so.
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(
                                new Audio491525_StreamInfoCallback(this, item),
                                new Audio491525_TrackInfoErrorRunnable(this));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // LoadResult.empty() makes showTrackInfo skip the listener and bitrate lines.
                    showTrackInfo(this, item, LoadResult.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // The tags go to the dialog through the helper, which the task calls on the main
                // thread.
                TrackInfoCallback listener = new Audio491525_TrackInfoCallback(this, item);
                // Assets are read through AssetManager.openFd, because they have no url a
                // UrlInfoTask could fetch.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetUri = item.uri;
                        // A non-empty playlist folder is put in front of the uri. Example: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or null folder
                        // opens the uri as is.
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            assetUri = folder + "/" + assetUri;
                        }

                        // openFd throws IOException when the asset is missing, or when it is
                        // stored compressed and cannot be opened as a descriptor.
                        AssetFileDescriptor afd = getAssets().openFd(assetUri);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        // The pending lookup state is cleared before the show runnable is posted,
                        // so the user still gets an info dialog without tags.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio491525_TrackInfoShowRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up by their uri.
                UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, the progress dialog is removed in a posted runnable, which
            // runs after this call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Shows a heading/line/text group of the track info dialog when the value is not empty,
     * otherwise hides it. Returns the text view if it was shown.
     */
    private TextView showTrackInfoSection(final int headingId, final int lineId, final int textId,
            final String value) {
        // trackInfoView must already exist; updateTrackInfoViews checks that before calling.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                return text;
            }
        }
        else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
        return null;
    }

    /**
     * Returns true for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(final String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * False without a bound cache service or with an empty path. The entry's path is the
     * downloaded file's own path.
     */
    private boolean cachedFileExists(final String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(filePath).exists();
    }

    /**
     * LoadResult.empty() is compared by identity, and that case, like null, shows only the item's
     * title. A real result adds its song title after a blank line, plus the listener and bitrate
     * lines. Artist, album and year are always cleared on this path.
     */
    static void showTrackInfo(final Audio491525 activity, final AudioItem item, final LoadResult result) {
        // The lookup state is cleared first, so a new lookup can start even before the posted
        // runnable runs.
        stopTrackInfoLoading(activity);
        if (activity.handler != null) {
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // A null result and the empty result both leave the stream section empty.
                    if (result == null || result == LoadResult.empty()) {
                        activity.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "T" and song title "S" give T, two line separators,
                        // then S; an empty song title leaves just T.
                        if (result.getSongTitle().length() > 0) {
                            activity.trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            activity.trackInfoTitle = item.title;
                        }
                        // A nonzero status shows the online string, and 0 shows the offline
                        // string.
                        String onlineStatus = activity.getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast = onlineStatus + separator;
                        shoutcast += activity.getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + separator;
                        shoutcast += activity.getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + separator;
                        shoutcast += activity.getString(R.string.metadata_max_listeners,
                                result.maxListeners) + separator;
                        shoutcast += activity.getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }

                    // Setting the fields before showDialog matters: onPrepareDialog copies them
                    // into the views through updateTrackInfoViews.
                    activity.trackInfoShoutcast = shoutcast;
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = item.description;
                    resetTrackInfoScroll(activity);

                    activity.showingTrackInfo = true;
                    // showingTrackInfo is set first, because updateTrackInfoViews fills nothing
                    // while it is false.
                    activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                    activity.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the running result info lookup, so a new one can start.
     */
    static void stopTrackInfoLoading(Audio491525 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    /**
     * A dialog for a new item opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio491525 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields while the dialog is shown.
     */
    static void updateTrackInfoViews(final Audio491525 activity) {
        // Nothing is filled until the dialog view exists and the dialog is marked as shown.
        if (activity.showingTrackInfo && activity.trackInfoView != null) {
            TextView titleText = (TextView) activity.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A null or empty title shows the track_has_no_title string instead.
                titleText.setText(activity.trackInfoTitle != null && activity.trackInfoTitle.length() > 0
                        ? activity.trackInfoTitle
                        : activity.getString(R.string.track_has_no_title));
            }
            // Each section hides its heading, divider and text when its value is empty;
            // showTrackInfo clears artist, album and year, so those three sections stay hidden on
            // that path.
            activity.showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.trackInfoArtist);
            activity.showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, activity.trackInfoAlbum);
            activity.showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, activity.trackInfoYear);
            activity.showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                    activity.trackInfoShoutcast);
            TextView descriptionText = activity.showTrackInfoSection(R.id.description_heading, R.id.description_line,
                    R.id.description_text, activity.trackInfoDescription);
            if (descriptionText != null) {
                // Restore the saved scroll position of the info dialog.
                final ScrollView scrollView = (ScrollView) activity.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, activity.trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflated when the info dialog is created, and reused while that dialog instance lives.
     */
    private View trackInfoView;

    /**
     * Creates the indeterminate progress dialog and the info dialog. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling cancels the task with interruption allowed and removes the dialog, so the
            // next showDialog builds a fresh one. If no task is running, cancelling does nothing
            // here.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progress;
            break;
        }
        case DIALOG_SHOW_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated with a null parent, because the AlertDialog supplies its own container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }

    /**
     * Cancels a running lookup and drops the service reference before the base class tears the
     * activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the reference makes the null checks elsewhere treat the service as gone.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the player service and the cache service, registers the four local receivers, and
     * shows the idle playback state until onServiceConnected brings the real state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playback type is read again at every start, so a change made on another screen takes
        // effect here.
        playbackMode = PodcastPreferences.getPlaybackType(this);
        // The START action with player type 0 is bound with BIND_AUTO_CREATE, which creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev405493.app925706.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The receiver reacts to state, now-playing text, position, track and error broadcasts
        // from the player.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev405493.app925706.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // The download cache is bound while the screen is shown.
        if (!cacheBound) {
            // The cache connection sets cacheBound, so a second start before the connection
            // arrives can bind again.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The nine cache actions share one prefix; the names are added to it in a loop.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[] { "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING",
                    "DOWNLOADED", "DELETED", "LOADED", "SAVED", "CANCELLED", "ERROR" }) {
                filter.addAction("com.mivorio.dev405493.app925706.AudioCache.broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Receives the outcome of the ringtone service started by setRingtone.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // Receives the outcome of the LOAD, SAVE and EXPAND requests sent to the playlist manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before any service connects, so it usually shows the no_track state until
        // onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react, by reading the manager's status saved for this playlist.
     * EXPANDED expands again, SAVED reloads from the cache with a one-day limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // The status is read through the manager's readStatus rather than from this instance,
            // so it reflects work done while the screen was stopped.
            PlaylistStatus status = Audio491525_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
     * every receiver registered in onStart, then drops the cached views and stops the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, because expanding
        // saves when it finishes.
        if (playlistExpandable && !Audio491525_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelled before the cache service is unbound, since the task reads that service from a
        // worker thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, and both flags are cleared so onStart
        // binds again.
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
        // The title view and seek bar are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no row was requested. onCreate sets it from the AutoPlayTrack extra, and
     * refreshAdapter or onServiceConnected use it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the playlist delivered by the manager. LOADED and EXPANDED both replace this
         * screen's playlist with the manager's current one and re-apply the stored modes,
         * NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service has no
                // playlist or holds one that matches the list shown until now.
                final boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes win over whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio491525_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keeps the service's place when it is already playing this list; see
                    // syncServicePlaylist.
                    syncServicePlaylist(Audio491525.this, playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again right away, now with the current modes.
                    savePlaylist();

                    // The service gets the new instance only when it had no list or had this same
                    // list, so playback of another list is not disturbed.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    // A paused service playing this list makes the elapsed time blink again after
                    // the reload.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old cache leads to a fresh expansion, which saves once it is
                // done.
                expandPlaylist();
            }
            else if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED, except that no save is requested here, because the expand
                // request already asked the manager to save.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio491525_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio491525.this, playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev405493.app925706.Audio491525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                    // ERROR_EXPANDING stops the spinner and then falls through to the shared
                    // break; the other statuses change nothing.
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callbacks from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles callbacks from the Alarm/Ringtone/Notification sound setter service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for AudioService's broadcast messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns player broadcasts into screen updates, but only while the service is playing this
         * screen's list; broadcasts about any other list are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive before the service is bound are dropped too, because
            // isPlayingCurrentPlaylist needs the service.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            int position;
            if ("com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; Enum.valueOf throws on a null or
                // unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateName);
                switch (playerState) {
                // Preparing shows the new title and the pause button and resets the seek bar and
                // elapsed time to zero.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // The seek bar is looked up here when refreshPlaybackUi has not yet found it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    // On stop, the title is cleared unless it already shows the no_track text.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText("");
                    }
                    break;
                // Playing runs the full refresh, which also schedules the once-a-second progress
                // updates.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                // Paused shows the play button and makes the elapsed time blink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list, so the rows can show the new state of their
                // track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only after the seek bar has been looked up.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev405493.app925706.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {
                    // While the player is stopped, a non-empty text blanks the title unless the
                    // title currently shows no_track. Example: after a stop with title "T", a late
                    // text update leaves the title empty.
                    if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            message = "";
                        }
                    }
                }
                setTitleText(message);
            }
            else if ("com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev405493.app925706.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Starts playback of the item at the specified index.
     */
    private void playTrack(int index) {
        // Moves this screen's cursor to the row, then starts the service playing that row from
        // position 0, provided the adapter has an item there and the service is bound. With no
        // playlist, nothing plays, because the adapter has no item.
        Playlist internalPlaylist = playlist;
        if (internalPlaylist != null) {
            // The cursor is set before the service receives the list, so the list it gets already
            // points at the chosen row.
            internalPlaylist.setCurrentIndex(index);
        }

        // The adapter's item confirms that the index names a real row before anything is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem activeItem = adapter != null ? adapter.getItem(index) : null;
        if (activeItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(internalPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio491525.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is looked up again when the next title arrives.
                titleView = null;

                // A service that is not yet bound is bound with the same play intent, and the
                // connection callback refreshes the screen. Otherwise the refresh happens here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onTrackClicked(final int adapterIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (adapterIndex < 0) {
            return;
        }

        playTrack(adapterIndex);

        getBroadcastEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The blink stops only once the time view has been looked up, and the view is made visible
     * when it stops.
     */
    private void stopTitleBlink() {
        TitleBlinker blinker = titleBlinker;
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the elapsed-time view between visible and invisible. stopTitleBlink stops it
     * and leaves the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Created along with the activity, so its posts run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives the bound player. It refreshes the screen, shares the playlist with the service,
     * runs a pending auto-play, and re-syncs the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service is reached through the binder's serviceRef, and the result is
            // null-checked below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();
            // A service already paused on this list makes the elapsed time blink.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlayerState.Paused)
            {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // A service with no tracks takes this screen's list without starting playback. A
            // service holding the same list lends its instance to this screen.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist with zero tracks counts as empty.
                boolean servicePlaylistEmpty = servicePlaylist == null
                        || servicePlaylist.size() == 0;
                if (servicePlaylistEmpty) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of the same playlist.
                    playlist = servicePlaylist;
                    // Sharing the instance means the service's cursor and player state show
                    // directly in the rows.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The index to auto-play
                // Auto-play starts only while the service is stopped, or paused on another list.
                boolean idle = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Example: a requested row of 3 plays row 3 when the service is idle; either way
                // both auto-play flags are cleared, so this happens once.
                if (autoPlayTrack >= 0) {
                    if (idle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialAutoPlay = false;
                }
                // The first start of the activity without a saved state
                else if (initialAutoPlay) {
                    if (idle)
                        playTrack(0);
                    initialAutoPlay = false;
                }
            }

            // Make sure these are synced from the service every time.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * The pause button is shown only when playback is running and the service is playing this
     * screen's list; in every other case the play button is shown. Example: another list playing
     * still shows play here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null while the cache service is unbound. The context menu and CacheSyncTask fall back or
     * skip when it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Gets the cache service, sets its file, and starts the per-screen cache merge. It then
     * launches CacheSyncTask to bring the rows' cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // selectFile gets the shared cache file name and startMerge this screen's own file,
            // before the sync task reads any states.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.startMerge("Audio491525_cache.dat");

            // Bring the rows' cache status up to date
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute.
            cacheSyncTask.activity = Audio491525.this;
            cacheSyncTask.execute();
        }

        // Only the flag and loadTask are cleared; audioCacheService is cleared in onStop.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheChangeListener loadTask;
    /**
     * Set when the cache service connects, and cleared on disconnect or in onStop after unbinding.
     */
    private boolean cacheBound;

    /**
     * Moves a freshly loaded or expanded playlist into the service while keeping the service's
     * place in it. Callers assign activity.playlist before calling, so matches compares the
     * service's playlist with the new instance. When the two are the same instance, only the
     * player state is copied. When the service's playlist does not match the new one, the method
     * returns early and the service's playlist is not replaced. When the service has no playlist
     * at all, the new one is installed directly.
     */
    private static void syncServicePlaylist(Audio491525 activity, Playlist playlist) {
        // Nothing happens without a bound service or a new playlist.
        AudioService audioService = activity.audioService;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                if (!servicePlaylist.matches(activity.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Example: the service's cursor says 4, but its current item is now at row 6
                    // of the new list; indexOf finds 6, or indexOfUri finds it by uri when the
                    // item objects differ.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // A cursor of -1, or one that points at a different item than the service is
                    // playing, is recomputed from the service's current item.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // The current index is no longer valid.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still invalid, such as -1, leaves the new playlist's own
                    // cursor untouched.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied whenever the service had a playlist, so the rows show
                // playing or paused correctly.
                playlist.playerState = audioService.getPlayerState();
            }

            // The service is given the new instance and will start from position 0.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so onSaveInstanceState keeps the
     * text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Looked up on first use and cached; the blinker also uses the cached view.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Looked up on first use and cached, like the elapsed-time view.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service is
     * playing. It stops when the service reports not playing, or when the seek bar has not been
     * looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                // -1 from getPosition means no position is known, and the time shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // The check runs after the update, so the last position before a pause is still
                // shown.
                if (audioService.isPlaying()) {
                    // Keep updating once a second while playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop drops the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With this screen's list playing, the bar is enabled and filled from the service;
            // otherwise every control shows the idle no_track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when no title is set yet
                    // or the title shows no_track, so an error message already shown is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        // Keep updating once a second while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh and seeks only on user drags.
                // Programmatic setProgress calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A drag while another list plays moves only the time label, not the
                        // player.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                // The play/pause buttons follow the service's isPlaying answer.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The idle state disables seeking and redraws the list so no row looks active.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Group ids for the row context menu: the group names the action, and the item id carries the
     * row position that onContextItemSelected reads back.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Group ids for the download and playback entries, handled in the same switch as the entries
     * above.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_ID = 11;
    private static final int DOWNLOAD_NO_PLAY_CONTEXT_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_ID = 13;
    private static final int PLAY_CURRENT_CONTEXT_ID = 14;
    private static final int PLAY_DOWNLOADED_CONTEXT_ID = 15;
    private static final int PAUSE_CONTEXT_ID = 16;
    private static final int STOP_CONTEXT_ID = 17;
    private static final int RESTART_CONTEXT_ID = 18;
    private static final int DELETE_FILE_CONTEXT_ID = 19;

    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * shareEnabled gates the row menu's share entry, and shareOptionEnabled gates the toolbar
     * share item.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Builds the row menu for a valid position only. Each entry's group is its action and its item
     * id is the row position.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        Playlist internalPlaylist = playlist;
        if (internalPlaylist != null && internalPlaylist.isValidIndex(position)) {
            AudioItem trackItem = internalPlaylist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                // The track info entry appears only when the row has an item.
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(CONTEXT_MENU_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE, position, 0,
                        R.string.audio_context_menu_share);

            // The download and playback items, each on the condition its handler checks
            if (trackItem != null) {
                // Download entries follow the same cacheable and not-live check that their
                // handlers repeat.
                if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                    menu.add(DOWNLOAD_AND_PLAY_CONTEXT_ID, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(DOWNLOAD_NO_PLAY_CONTEXT_ID, position, 0, R.string.audio_context_menu_download);
                }
                // The cancel entry appears only while the row's download is queued or running.
                if (audioCacheService != null) {
                    CacheItem.CacheState state = audioCacheService.getItem(trackItem.uri).state;
                    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(CANCEL_DOWNLOAD_CONTEXT_ID, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                }
                // Play always appears for a real item; play-downloaded appears only when the cache
                // holds the file.
                menu.add(PLAY_CURRENT_CONTEXT_ID, position, 0, R.string.audio_context_menu_play);
                boolean downloaded = audioCacheService != null && audioCacheService.isInCache(trackItem.uri);
                if (downloaded) {
                    menu.add(PLAY_DOWNLOADED_CONTEXT_ID, position, 0, R.string.audio_context_menu_play_downloaded);
                }
                // Pause and stop apply only to the row the service is playing from this list.
                boolean current = audioService != null && internalPlaylist.isSameAs(audioService.getPlaylist())
                        && internalPlaylist.isCurrentIndex(position);
                if (current) {
                    menu.add(PAUSE_CONTEXT_ID, position, 0, R.string.audio_context_menu_pause);
                    menu.add(STOP_CONTEXT_ID, position, 0, R.string.audio_context_menu_stop);
                }
                // Restart also appears on other rows when both services are bound, since it then
                // resets the stored cache progress.
                if (current || (audioService != null && audioCacheService != null)) {
                    menu.add(RESTART_CONTEXT_ID, position, 0, R.string.audio_context_menu_restart);
                }
                if (downloaded) {
                    menu.add(DELETE_FILE_CONTEXT_ID, position, 0, R.string.audio_context_menu_delete_file);
                }
            }
        }
    }

    /**
     * Reads the row from the item id and the action from the group id. Each known group returns
     * true, even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem aItem) {
        int index = aItem.getItemId();
        // Cancel operation
        if (index == -1) {
            return super.onContextItemSelected(aItem);
        }

        // Unknown groups are handed to the base class.
        int menuId = aItem.getGroupId();
        switch (menuId) {
        case CONTEXT_MENU_TRACK_INFO: {
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    item.type.isLiveStream();
                    // The pending item must be set before showDialog, because onPrepareDialog
                    // reads it to start the lookup.
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        case CONTEXT_MENU_RINGTONE: {
            if (ringtoneEnabled) {
                // Without the write-settings permission, the user is sent to that screen first,
                // and onActivityResult continues to the storage step.
                boolean hasWriteSettings = canWriteSettings();
                if (hasWriteSettings) {
                    requestStoragePermission(
                            PERMISSION_RINGTONE_REQUEST_CODE, index);
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_RINGTONE_REQUEST_CODE, index);
                }
            }
            return true;
        }
        case CONTEXT_MENU_NOTIFICATION: {
            if (notificationEnabled) {
                boolean hasWriteSettings = canWriteSettings();
                if (hasWriteSettings) {
                    requestStoragePermission(
                            PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_NOTIFICATION_SOUND_REQUEST_CODE, index);
                }
            }
            return true;
        }
        case CONTEXT_MENU_ALARM: {
            if (alarmEnabled) {
                boolean hasWriteSettings = canWriteSettings();
                if (hasWriteSettings) {
                    requestStoragePermission(
                            PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
                } else {
                    requestWriteSettingsPermission(
                            PERMISSION_ALARM_SOUND_REQUEST_CODE, index);
                }
            }
            return true;
        }
        case CONTEXT_MENU_SHARE: {
            Intent intent = null;

            // A share with no playlist or no row item shows a toast instead of a chooser.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        String message = describeTrack(track);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to,
                                    ShareDefaults.getText(this, appLabelResId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            return true;
        }
        // Downloads the track and plays it when the download finishes. A play PendingIntent for
        // the service, carrying the row, playlist id, manager prefix, title and a load
        // PendingIntent, goes to the cache service either directly or through a DOWNLOAD intent.
        case DOWNLOAD_AND_PLAY_CONTEXT_ID: {
            AudioItem trackItem = playlist != null ? playlist.getItem(index) : null;
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                // Each PendingIntent gets its own request code from IdGenerator. PendingIntents
                // with equal intents and equal request codes are the same token, so distinct codes
                // keep this one separate from earlier ones.
                int requestId = IdGenerator.next();
                Playlist internalPlaylist = playlist;
                String trackTitle = trackItem.title;
                Intent playIntent = new Intent("com.mivorio.dev405493.app925706.audio.action.PLAY",
                        null,
                        Audio491525.this,
                        AudioService.class);
                playIntent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
                if (internalPlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_ID",
                            internalPlaylist.id);
                }
                playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio491525_PlaylistManager.getActionPrefix());
                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev405493.app925706.extra.TITLE", trackTitle);
                }
                // The load intent lets the player service reload this screen's saved playlist when
                // it starts from the download.
                Intent loadIntent = Audio491525_PlaylistManager.createLoadIntent(this,
                        "Audio491525_playlist.json");
                playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                // A null PendingIntent aborts with a toast before any download starts.
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly; otherwise a started-service intent
                // carries the uri, the autoplay flag and the play intent.
                if (audioCacheService != null) {
                    audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
                }
                else {
                    // Start playing when the download has completed.
                    Intent intent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
                            trackItem.uri);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY_INTENT",
                            playPendingIntent);
                    startService(intent);
                }
                getBroadcastEvent();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        // Same checks as download-and-play, but nothing is played afterwards, and the intent path
        // sets AUTOPLAY to false.
        case DOWNLOAD_NO_PLAY_CONTEXT_ID: {
            AudioItem trackItem = playlist != null ? playlist.getItem(index) : null;
            if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(trackItem.uri);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
                            trackItem.uri);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
        }
        case CANCEL_DOWNLOAD_CONTEXT_ID: {
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(index);
                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
            return true;
        }
        // Both entries play the row; the player service decides whether to use the downloaded
        // file.
        case PLAY_CURRENT_CONTEXT_ID:
        case PLAY_DOWNLOADED_CONTEXT_ID: {
            playTrack(index);
            getBroadcastEvent();
            getActivityTitleForAnalytics();
            return true;
        }
        // Pause and stop act only on the row the service is playing from this list. The start
        // position is reset and auto-play turned off before the command is sent.
        case PAUSE_CONTEXT_ID: {
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(index))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        case STOP_CONTEXT_ID: {
            if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(index))
            {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            return true;
        }
        // On the row being played, the player seeks to 0 and the stored cache progress is reset.
        // On another row only the cache progress is reset, which needs the cache service. The list
        // is redrawn only if one of these happened.
        case RESTART_CONTEXT_ID: {
            if (audioService != null && playlist != null) {
                boolean restarted = false;
                // Example: row 2 is the current row of this list, so the service seeks to 0 and
                // setProgress stores 0 for row 2's uri.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    restarted = true;
                }
                else if (audioCacheService != null) {
                    // Without the current row, only the cache's stored position for the row's uri
                    // is reset.
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    restarted = true;
                }
                if (restarted) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        }
        // A bound cache service deletes directly; otherwise a DELETE intent carries the uri.
        case DELETE_FILE_CONTEXT_ID: {
            AudioItem trackItem = playlist != null ? playlist.getItem(index) : null;
            if (trackItem != null) {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(trackItem.uri);
                }
                else {
                    final Intent intent = new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
                            trackItem.uri);
                    startService(intent);
                }
            }
            return true;
        }
        default: {
            return super.onContextItemSelected(aItem);
        }
        }
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen. OK
     * opens that screen for this package, and the result comes back to onActivityResult with code
     * 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtonePosition) {
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtonePosition;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data uri names the package whose settings page opens.
                                Intent writeSettingsIntent
                                        = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev405493.app925706"));
                                // Launch the permission request, which will be handled by the
                                // onActivityResult method in this app if triggered
                                startActivityForResult(writeSettingsIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            }
                            // Cancel, or any other button, drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by whichButton; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio491525.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Compares the cache service's record for each playlist row with the files on disk and with
     * what the player is doing, then redraws the list when anything changed. It reads activity
     * fields from a worker thread, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; every step reads the playlist and services
         * through it.
         */
        Audio491525 activity;

        /**
         * Runs on a worker thread and syncs the cache states with the playlist.
         */
        @Override
        protected final Boolean doInBackground(Object... objects) {
            // With the player bound, each row's record is checked against its file, queued
            // downloads are started, and stale playing states are corrected. Without the player,
            // only the file checks run. Both loops stop early once the task is cancelled.
            boolean hasUpdates = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // okWifi holds isStorageAvailable's answer; when it is false, every pinned or
                // downloaded file counts as absent.
                boolean okWifi = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isAutoDownloadAllowed();
                // The player's current item decides which row may keep a playing, streaming or
                // paused state.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player holds another list, AudioItem.empty() stands in as the
                    // current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem activeItem = activity.playlist.getItem(i);
                        if (activeItem != null) {
                            String activeUri = activeItem.uri;
                            boolean currentTrack = activeItem.matches(currentItem);
                            // Untracked uris have no record to correct.
                            if (activity.audioCacheService.isTracked(activeUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(activeUri);
                                // A pinned row whose file is gone, or whose storage is
                                // unavailable, loses its pin.
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = okWifi
                                            && activity.cachedFileExists(cacheItem.filePath);
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setItemFlag(activeUri, false);
                                        hasUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned row whose file exists is pinned; a
                                    // missing file resets the row to NONE. Either way the row
                                    // counts as updated.
                                    boolean cacheFileExists = okWifi
                                            && activity.cachedFileExists(cacheItem.filePath);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(activeUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(activeUri, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }
                                // The state is read from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (activeItem.isCacheable() && !activeItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(activeItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row marked playing or streaming that is not the player's
                                    // current track of this list is set to STOPPED.
                                    if (!samePlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(activeUri, CacheItem.CacheState.STOPPED);
                                        hasUpdates = true;
                                    }
                                }
                            }
                            // The current track's state is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left as it is
                            // otherwise.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    // isStreaming picks STREAMING over PLAYING.
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setStatus(activeUri, state);
                                    hasUpdates = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(activeUri, CacheItem.CacheState.PAUSED);
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the pin and download checks run; queued downloads
                    // and play states are left as they are.
                    for (int i = 0, size = activity.playlist.size();
                            i < size && !isCancelled(); i++)
                    {
                        AudioItem activeItem = activity.playlist.getItem(i);
                        if (activeItem != null) {
                            String activeUri = activeItem.uri;
                            if (activity.audioCacheService.isTracked(activeUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(activeUri);
                                if (cacheItem.pinned) {
                                    boolean pinnedFileExists = okWifi
                                            && activity.cachedFileExists(cacheItem.filePath);
                                    if (!pinnedFileExists) {
                                        activity.audioCacheService.setItemFlag(activeUri, false);
                                        hasUpdates = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileExists = okWifi
                                            && activity.cachedFileExists(cacheItem.filePath);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(activeUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(activeUri, CacheItem.CacheState.NONE);
                                    }
                                    hasUpdates = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(hasUpdates);
        }

        /**
         * Runs on the UI thread with the result of doInBackground().
         */
        @Override
        protected final void onPostExecute(Object aObj) {
            // Runs on the main thread. The list is redrawn only when the task was not cancelled
            // and something changed.
            Boolean modified = (Boolean) aObj;
            // A cancelled task leaves the rows as they are, because onStop may already have
            // unbound the cache service.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Cancellation needs no clean-up here; onStop has already cleared the cacheSyncTask field.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
