/*
 * Shows one playlist of audio tracks in a list, lets the user pick and control playback, and
 * passes every playback command to the bound AudioService as an intent. The service reports back
 * through local broadcasts, which AudioServiceReceiver turns into updates of the seek bar, title,
 * time labels and play/pause buttons. The playlist is either built here from resource arrays or
 * loaded and expanded by Audio491533_PlaylistManager, whose results arrive through
 * PlaylistManagerReceiver. onStart binds the player and cache services and registers the
 * receivers, and onStop undoes all of it and saves the list. Per-track context menus set sounds
 * after permission steps, share, cache or download tracks, and open a track info dialog that
 * background tasks fill.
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
import android.content.res.Resources;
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
 *
 * This activity handles selecting audio tracks to play. Playing of the tracks and sending
 * playback commands to the {@link AudioService} are handled through that
 * service.
 *
 */
public class Audio491533 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackClickListener,
         AudioListAdapter.ContextMenuListener
{
    private static boolean verboseLogging = true;

    // Used to hold the toolbar color after the music controls are laid out
    private int toolbarColor;

    /**
     * -1 means the label resource has not been resolved yet; onCreate resolves it once through
     * ShareDefaults.resolve, and both share paths use it as the fallback text when a track yields
     * no description.
     */
    int appLabelResId = -1;

    // Permission request requestCode used to match responses with the appropriate handler
    private int pendingPermissionRequest = -1;
    // Sound type set by the selection dropdown
    private int pendingPermissionSound = -1;

    // Were we playing music locally or as a stream?
    private PlaybackType playbackType = PlaybackType.STREAM;

    // Reused toast for short status messages
    private Toast toast = null;

    // Updates the cache status of the tracks in the playlist
    private CacheStatusTask cacheTask;

    // Request code used when asking the user to allow writing system settings
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, which is
     * the main thread, so the runnables posted from onPrepareDialog and handleLoadResult can touch
     * views.
     */
    private final Handler handler = new Handler();

    /**
     * REPEAT_MODE and PLAYLIST_MODE live in this named private file, which is separate from the
     * getPreferences() file that savePlaybackState and refreshPlaylistView use for the list
     * position and playback state.
     */
    private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.mivorio.dev405493.app925706.AudioActivity",
																Context.MODE_PRIVATE);
	}

	/**
	 * Registered in onStart on the local broadcast manager and unregistered in onStop, so it only
	 * hears the player while the screen is started; it changes views only and never sends commands
	 * back to the service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
			String action = intent.getAction();

			// Broadcasts that arrive while the service is playing a different list, or while it
			// isn't bound, are dropped, so the controls keep the placeholder state that
			// updateControls gave them.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
						intent.getStringExtra("com.mivorio.dev405493.app925706.extra.STATE");
				intent.getIntExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra, so every STATE_CHANGED broadcast must
				// carry a valid PlayerState name.
				AudioService.PlayerState playerState =
						AudioService.PlayerState.valueOf(stateString);
				switch (playerState) {
					// A new track is loading: the title is taken from the service, the position
					// resets to 0:00, and passing true shows the pause button so the user can stop
					// the load.
					case Preparing:
						if (audioService != null) {
							String nowPlayingText = audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						stopTitleBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
					{
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlinking();

						// A real title is cleared to an empty string, but the no-track placeholder
						// is kept, so a stop never blanks the placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					case Playing:
					{
						// updateControls rereads the duration, position and title from the service
						// and schedules progressUpdater, because none of these come with the
						// broadcast.
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlinking();
						break;
					}

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the blinker toggles the current-time label; every other
						// state calls stopTitleBlinking, which also forces the label visible
						// again.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}

				// Update the rows showing the state of the tracks
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Each row draws its own playing state, so every state change redraws the whole
				// list.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED".equals(action)) {
				// The extra is written straight into the seek bar, so it must use the same unit as
				// getPosition and getDuration, which set the progress and the maximum in
				// updateControls.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.mivorio.dev405493.app925706.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					String timeStr = TimeFormatter.format(seekPos);
					setCurrentTimeText(timeStr);
				}

			}
			else if ("com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev405493.app925706.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no-track placeholder. A real text is replaced
				// by an empty title only while the service is stopped and a title other than the
				// placeholder is shown, which matches the Stopped case.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
				else if (audioService != null
						&& audioService.getPlayerState() == AudioService.PlayerState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev405493.app925706.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged; otherwise the error stays in the
				// title until the next Preparing state or a new now-playing text overwrites it.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	/**
	 * Fetched in onCreate before any receiver is registered; every receiver in this class is
	 * registered on it, so only broadcasts sent through the in-process LocalBroadcastManager reach
	 * them.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Null whenever it is not registered; onStart and onStop test for null so that each receiver
	 * is registered at most once.
	 */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Registered in onStart for nine cache actions and unregistered in onStop; the cache state
	 * shown in the rows is brought up to date by CacheStatusTask when the cache service connects.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache status broadcasts need no handling here
		}
	}

	/**
	 * Receives the answers to the LOAD, EXPAND and SAVE requests this activity sends to
	 * Audio491533_PlaylistManager; the playlist itself comes from the manager's static
	 * getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Worked out before playlist is reassigned: the service counts as playing this
				// list when it has no list at all, or when its list is the same as the old local
				// one, and only then is it handed the loaded list.
				boolean playlistPlaying =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				// The modes are read from preferences before the swap, so the user's latest choice
				// overrides whatever modes were stored with the loaded list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio491533_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// replacePlaylist hands the list to the service while keeping its current
					// track, and it does so before the adapter is refreshed.
					replacePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The reloaded list is written back through the manager's SAVE action, which
					// takes the list from the manager's static slot that savePlaylist sets.
					savePlaylist();

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						// Every place in this class that hands a list to the service also resets
						// startPosition to 0 right afterwards.
						audioService.startPosition = 0;
					}

					updateControls();
					// The blinker restarts when the service is paused on this list, in the same
					// way as onServiceConnected, so the time label keeps blinking after a reload.
					if (audioService != null
							&& isPlayingCurrentPlaylist()
							&& (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {

						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When no stored list could be loaded, the list is expanded from the resource
				// arrays; the manager answers that request with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Takes the same steps as PLAYLIST_LOADED but does not save, because
				// expandPlaylist already asks the manager to save after expanding; the refresh
				// spinner stops even when no list came back.
				boolean playlistPlaying =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio491533_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					replacePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorCodeStr = intent.getStringExtra(
						"com.mivorio.dev405493.app925706.PlaylistManager.extra.STATUS");

				if (errorCodeStr != null) {
					// The status name must match a PlaylistStatus constant, because valueOf throws
					// for any other string.
					PlaylistStatus errorCode = PlaylistStatus.valueOf(errorCodeStr);
					switch (errorCode) {
						// Save and load errors get no visible reaction; only an expand error stops
						// the refresh spinner that expandPlaylist started.
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Null whenever it is not registered, the same as the other receiver fields.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The result of setting a sound is not reported to the user
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;

	// When true the ringtone menu item will be shown in the content menu
	private boolean ringtoneMenuEnabled = true;
	// When true the notification sound menu item will be shown in the content menu
	private boolean notificationMenuEnabled = true;
	// When true the alarm sound menu item will be shown in the content menu
	private boolean alarmMenuEnabled = true;
	// When true the share menu item will be shown in the content menu
	private boolean shareMenuEnabled = true;
	// when true the share menu will be visible in the normal options menu
	private boolean shareActionEnabled = true;

	// The color used for the player controls
	private int accentColor = 0xdfffffff;
	// The color used for the ic_shuffle and ic_repeat icons when they are off
	private int tintColor = 0xdfffffff;

	/**
	 * Gets the intent action name that is used for Analytics events.
	 */
	private static String getEventAction()
	{
		// Lower-casing the fixed category gives the constant action name "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		final String eventCategory = "Audio";
		return eventCategory;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The title string resource also serves as the analytics event name in the click, context
		// menu and refresh handlers.
		return getString(R.string.Audio491533_activity_title);
	}

	/**
	 * Set the text for the track title control.
	 * @param title
	 * The title text.
	 */
	private void setTrackTitle(String title)
	{
		// statusText mirrors the shown title, so other code can compare it with the no-track text
		// and onSaveInstanceState can restore it.
		statusText = title;

		// The view is looked up lazily because playTrack and onStop set titleView to null.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String timeStr)
	{
		// Looked up on first use and cached, so this works even before updateControls has run.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTimeText(String timeStr)
	{
		// Looked up and cached in the same way as the current-time view.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void showToast(String message)
	{
		// One Toast object is created and reused, so each message updates that same toast; null or
		// empty messages show nothing.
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
	 * Applies the mode to the service, the local list and the indicator, then stores it under
	 * REPEAT_MODE, which getRepeatMode reads before anything else.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the mode so it can be set next time
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so an immediate getRepeatMode sees the new value.
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled every time SHUFFLE is chosen. The service's list is shuffled on
	 * its own only when its order differs from the local list, so a list shared with the service,
	 * which was just shuffled, is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isCurrentPlaylist =
						(playlist != null) && audioServicePlaylist.hasSameOrder(playlist);

				if (!isCurrentPlaylist) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the mode so it can be set next time
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				// Stored under PLAYLIST_MODE, which getShuffleMode reads before the playlist or
				// the service.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only tints the current icon with accentColor; SEQUENTIAL or any other value resets
	 * the shuffle icon, tints it with tintColor and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (mode) {
				case SHUFFLE:
					color = accentColor;
					break;

				case SEQUENTIAL:
				default:
			        shuffleView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF gets the plain repeat icon in tintColor, ONE_TRACK the repeat-one icon in accentColor,
	 * ALL_TRACKS the plain icon ending in accentColor, and any other value the plain icon in
	 * tintColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;

				case ONE_TRACK:
					repeatView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:
			        repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;

				default:
			        repeatView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The text currently shown as the track title.
	 */
	private String statusText;

	/**
	 * The TextView used to hold the current track's title.
	 */
	private TextView titleView;

	/**
	 * The SeekBar used to show the current track's position and to allow seeks within the
	 * current track
	 */
	private SeekBar seekBar;

	/**
	 * The TextView used to show the current track's playback position.
	 */
	private TextView currentTimeView;

	/**
	 * The TextView used to show the current track's total time.
	 */
	private TextView totalTimeView;

	/**
	 * The button used to start playing a song.
	 */
	private ImageButton playButton;

	/**
	 * The button used to pause a song.
	 */
	private ImageButton pauseButton;

	/**
	 * Cached view of the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog: saved in onSaveInstanceState while the dialog shows, read
	 * back in onCreate, applied by updateTrackInfoText and set to 0 by resetTrackInfoScroll.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings hold the text of the track info dialog; handleLoadResult fills them,
	 * updateTrackInfoText shows them, and the saved instance state keeps them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Stream URL whose track info is not fetched again
	volatile String lastFailedHtml;

	/**
	 * Assigned in onCreate and never cleared; many methods call getAdapter on it without a null
	 * check, so it must exist in the layout.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True only when the service is bound, a local list exists and isSameAs matches it with the
	 * service's list, which may be null.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * When the service plays this list, the seek bar gets the duration as maximum and the current
	 * position, the times and title are filled, and progressUpdater is scheduled if playing. In
	 * every other case all controls return to the no-track placeholder.
	 */
	private void updateControls()
	{
		// Always looked up again here, because onStop sets seekBar to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				// With the right list but no current track, the bar is enabled at 0, and the times
				// and title keep their last values.
				if (audioService.hasCurrentTrack()) {
					// Get the duration and set the seek bar maximum
					seekBar.setMax(audioService.getDuration());

					// Set the title of the current track, the playback time,
					// and the enables/visibility of the
					// controls
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// The service's title is taken only when no title is shown yet or the
						// placeholder is shown, so an error text set by a broadcast isn't
						// overwritten.
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Set the current position
					String timeStr;
					int positionInMs = audioService.getPosition();
					// -1 means no position and shows as 0:00; any other value is passed to
					// TimeFormatter.
					if (positionInMs != -1) {
						seekBar.setProgress(positionInMs);
						timeStr = TimeFormatter.format(positionInMs);
					} else {
						seekBar.setProgress(0);
						timeStr = "0:00";
					}
					setCurrentTimeText(timeStr);

					// Set the duration
					int durationInMs = audioService.getDuration();
					// -1 means no duration and shows as 0:00; the maximum set above still uses the
					// raw value.
					if (durationInMs != -1) {
						timeStr = TimeFormatter.format(durationInMs);
					} else {
						timeStr = "0:00";
					}
					setTotalTimeText(timeStr);

					// Start updating the progress bar
					if (audioService.isPlaying()) {
						// The first tick comes one second later; progressUpdater then reschedules
						// itself while isPlaying stays true.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Set the seek handler:
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
																				boolean fromTouch)
					{
						if (fromTouch && audioService != null) {
							// Only seek if this is the currently playing list
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Set the play/pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// The bar is disabled so that touches can't seek a list the service isn't playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlinking();

				// The rows are redrawn so that none of them still shows itself as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs on the UI thread through seekBar.postDelayed once a second; the chain ends once
	 * isPlaying is false, or once the service or the seek bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run() {
			// Refresh the seek bar and the current time from the player
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String msg = TimeFormatter.format(position);
					setCurrentTimeText(msg);
				} else {
					// -1 is passed on as progress, and ProgressBar clamps values below its
					// minimum, so the bar shows 0.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Keep updating while the player is playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service plays this list, so another list playing still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Toggled by the blinker to show or hide the current time
	private boolean timeVisible = false;

	/**
	 * Each run flips the current-time view between visible and invisible, and timeVisible records
	 * which way it goes next; TitleBlinker decides when the runs happen.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
	{
		@Override
		public void run() {

			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	}
	);

	private void stopTitleBlinking()
	{
		// Nothing happens until the current-time view has been looked up, because both objects
		// must be non-null before the blinker is stopped.
		if (titleBlinker != null && currentTimeView != null) {
			// Stop title blinking
			titleBlinker.stop();

			// Make sure that the time is visible, in case the blinker hasn't posted a
			// visibility update yet.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use is guarded
	 * because the field is null until binding completes.
	 */
	private AudioService audioService;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The cast needs the binder to be a ServiceBinder; any other binder type makes this
			// throw ClassCastException.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();

			// If the player is paused, the blinker should be running
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// When both lists match, the service's instance is adopted, so the screen and the
			// service share one object; when the service's list is empty or absent, it is given
			// this one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Set the player's playlist if the service playlist is empty
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit AutoPlayTrack from the launching intent takes priority over a
				// pending first-launch autoplay. Both are cleared, so playback starts at most once
				// per launch.
				// As in refreshAdapter, auto-play starts only while the service is stopped, or
				// paused on another list.
				boolean idle = audioService.isStopped()
						|| audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// Example: a launch with AutoPlayTrack 3 while the service is stopped plays track
				// 3; if the service is playing this same list, nothing plays, but both flags are
				// still cleared.
				if (autoPlayTrack >= 0) {
					if (idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (idle)
						playTrack(0);
					autoPlayPending = false;
				}
			}

			// Keep the player's modes up to date
			updateShuffleIndicator(getShuffleMode());
			// The indicators are tinted again with the modes from preferences once the service is
			// known.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService reference stays as it is until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * serviceBound becomes true on connection. bindRequested marks a bind that is pending or done,
	 * so onStart won't bind twice, and onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Get the current shuffle mode from the UI or playlist/player
	private Playlist.ShuffleMode getShuffleMode()
	{
		// The stored PLAYLIST_MODE, which defaults to SEQUENTIAL, is tried first; the playlist and
		// then the service are used only when no mode came from preferences, and a stored name
		// outside the enum throws from valueOf.
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String defaultShuffleStr = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeStr = prefs.getString("PLAYLIST_MODE", defaultShuffleStr);
			mode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
		}

		if (mode == null) {

			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	// Get to the current repeat mode from the UI or playlist/player
	private Playlist.RepeatMode getRepeatMode()
	{
		// Mirrors getShuffleMode: REPEAT_MODE defaults to OFF, and the playlist or service are
		// used only when preferences yield no mode.
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			String defaultRepeatStr = Playlist.RepeatMode.OFF.name();
			String repeatModeStr = prefs.getString("REPEAT_MODE", defaultRepeatStr);
			mode = Playlist.RepeatMode.valueOf(repeatModeStr);
		}

		if (mode == null) {

			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Starts a playlist based on the track index given.
	 * @param trackIndex
	 * The index of the track to start playing
	 */
	private void playTrack(int trackIndex)
	{
		// The local current index moves first, so the adapter and the service both see the chosen
		// track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem currentItem = (adapter != null) ?
				adapter.getItem(trackIndex) : null;
		// Nothing is sent when the adapter has no item at this index or the service isn't bound;
		// the local index set above still stays.
		if (currentItem != null && audioService != null) {
			// Set the player's playlist and start the audioService
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			// Sent through startService so the service also runs as a started service and not only
			// a bound one; TRACK_INDEX selects the track to play.
			Intent intent =
				new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Look the title view up again when it is next used
			titleView = null;

			// If the connection is down, the service is bound again and onServiceConnected
			// refreshes the controls; otherwise they are refreshed here at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{

		// onCreateTrackContextMenu stores the track index as the item id and the action as the
		// group id; an id of -1 cannot be a track and goes to the superclass.
		int menuItemIndex = menuItem.getItemId();
		if (menuItemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent intent;
		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 1:     // Set track as ringtone
				if (ringtoneMenuEnabled) {
					// From Android 6.0 (API 23) writing a system sound needs WRITE_SETTINGS
					// granted in the system settings screen; only after that is storage permission
					// checked and the sound set.
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(1, menuItemIndex);
					} else {
						requestWriteSettingsPermission(1, menuItemIndex);
					}
					return true;
				}
				break;
			case 2:     // Set track as notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(2, menuItemIndex);
					} else {
						requestWriteSettingsPermission(2, menuItemIndex);
					}
					return true;
				}
				break;
			case 3:     // Set track as alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionAndSet(3, menuItemIndex);
					} else {
						requestWriteSettingsPermission(3, menuItemIndex);
					}
					return true;
				}
				break;
			case 4:     // Share track URL
				if (shareMenuEnabled) {
					String messageText = "";
					intent = null;

					// The shared text describes the chosen row, not the track that is playing; a
					// missing list or item shows an error toast instead of the share sheet.
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(menuItemIndex);
						if (selectedItem != null) {
							messageText = getNowPlayingText(selectedItem);
							if (messageText.length() == 0) {
								messageText =
									getString(R.string.listening_to,
									ShareDefaults.getText(this, appLabelResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, messageText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
					return true;
				}
				break;
			case 6:     // Show track information
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						// onPrepareDialog reads pendingItem for the progress dialog and starts the
						// lookup, which later replaces that dialog with TRACK_INFO_DIALOG.
						pendingItem = selectedItem;
						showDialog(TRACK_PROGRESS_DIALOG);
					}
				}
				return true;

			// Download track and play it after download
			case 11:
				// Live streams and items that can't be cached fall through to break, and the
				// method then still returns true at its end.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
							// Each PendingIntent gets a fresh request code, so two downloads never
							// match and reuse one PendingIntent whose extras would stay from the
							// first, since flags are 0.
							int requestCode = IdGenerator.next();

							String title = selectedItem.title;

							Intent playIntent =
								new Intent("com.mivorio.dev405493.app925706.audio.action.PLAY", null,
									this, AudioService.class);

							playIntent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX",
								menuItemIndex);
							playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_ID",
										playlist.id);
							}

							playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_MANAGER_PREFIX",
								Audio491533_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev405493.app925706.extra.TITLE", title);
							}

							// The play intent also carries a PendingIntent that loads the saved
							// playlist file, so the service has a way to rebuild the list by
							// itself.
							Intent playlistIntent = Audio491533_PlaylistManager
									.createLoadIntent(this,
											"Audio491533_playlist.json");
							PendingIntent loadIntent =
									PendingIntent.getService(this, IdGenerator.next(),
											playlistIntent, 0);
							playIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYLIST_LOAD_INTENT",
									loadIntent);

							PendingIntent service = PendingIntent
									.getService(this, requestCode, playIntent, 0);
							if (service != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes out as a DOWNLOAD intent with AUTOPLAY true and the
								// play PendingIntent attached.
								if (audioCacheService != null) {

									audioCacheService.download(selectedItem.uri,
											false, true, service);
								} else {
									Intent cacheIntent =
											new Intent("com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
													null,
													getApplicationContext(),
													AudioCacheService.class);
									cacheIntent
											.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
													selectedItem.uri);
									cacheIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY_INTENT",
											service);
									startService(cacheIntent);
								}

								String action = getEventAction();
								String eventName = getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
				}
				break;

			// Cache the selected track
			case 12:
				// Same checks as the download-and-play case, but AUTOPLAY is false and no play
				// intent is attached.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

							if (audioCacheService != null) {
								audioCacheService.downloadFile(selectedItem.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev405493.app925706.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
										selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev405493.app925706.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
				}
				break;

			// Cancel downloading or caching of the selected track
			case 13:
				// Cancelling needs the bound cache service; without it the case falls to break.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
						return true;
					}
				}
				break;

			// Jump to the selected track.
			case 14:
			// Both play items start the chosen track in the same way; the second is only offered
			// when the file is already in the cache.
			case 15:
			{
				playTrack(menuItemIndex);
				String action = getEventAction();
				String eventName = getActivityTitleForAnalytics();
				return true;
			}

			// Pause playback if the selected track is the current one
			case 16:
			{
				// Pause applies only to the row that is the current track of the list the service
				// is playing; any other row falls to break.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent actionIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(actionIntent);
					return true;
				}
				break;
			}

			// Stop playback if the selected track is the current one
			case 17:
			{
				// Same condition as pause, but sends the service's stop action instead.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent actionIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(actionIntent);
					return true;
				}
				break;
			}

			// Rewind the selected track
			case 18:
			{
				// The current track seeks to 0 and its cache progress resets; any other track only
				// has its cache progress reset, which needs the bound cache service. Every path
				// out of this case still ends in a return true.
				boolean handled = false;
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(menuItemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						// Reset the buffered position as well
						if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(menuItemIndex), 0);
						}

						handled = true;
					} else if (audioCacheService != null) {
						// Reset the buffered position even if track is not current
						audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
						handled = true;
					}

					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;

			// Delete cached file
			case 19:
				// Deleting goes to the bound cache service, or else through a DELETE intent
				// carrying the item's URI.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(menuItemIndex);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev405493.app925706.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI",
									selectedItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// An enabled group returns early; a disabled group or an unhandled case still reports the
		// item as consumed.
		return true;
	}

    //------------------------------------------------------------------
	/**
	 * Called when the activity is first created
	 */

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before onStart runs, because every receiver registration there goes through this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio491533_activity_title);

		// The stub is inflated with music_controls, and NO_ID as the inflated id keeps the root's
		// own id from that layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View stubView = controlsStub.inflate();
			if (stubView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Get the play/pause controls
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

		// The previous, next, shuffle and repeat controls
		ImageButton prevView = (ImageButton) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setOnClickListener(this);
		}
		ImageButton nextView = (ImageButton) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setOnClickListener(this);
		}
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		// setHasFixedSize tells RecyclerView that adapter changes won't change its own size, so
		// notifyDataSetChanged doesn't trigger a relayout of the RecyclerView itself.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and kept for the two share paths.
		if (appLabelResId == -1) {
			appLabelResId = ShareDefaults.resolve(this);
		}

		// True while the track info dialog is shown or its info is being fetched
		boolean gettingTrackInfo = false;
		// Restores the track info state so that a dialog or lookup in progress survives rotation;
		// gettingTrackInfo becomes true when a dialog was showing or an item was pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
				// The restored title goes straight into the view through setTrackTitle, which also
				// sets statusText again.
				setTrackTitle(statusText);
			}

			// The refresh progress should start once the refresh action is available
			progressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Both flags decide later whether the refresh item stays in the menu and whether its
			// spinner starts.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		// AutoPlayTrack and fromNotification are read only on a fresh create, so a recreated
		// activity never autoplays; a fresh launch not from a notification plays track 0 unless
		// AutoPlayTrack names a track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the PlaylistManager is already loading the playlist, allow it to continue.
		// We will get its broadcast when it's done.
		if (!Audio491533_PlaylistManager.isLoading(this)) {
			// Expandability is decided from the track type and file arrays: an expandable list
			// goes through the manager, and a fixed list is built here directly.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio491533_track_types,
				R.array.Audio491533_track_files);

			if (playlistExpandable) {
				// Load the playlist stored in the app's storage area. If it's more than a
				// day old or it fails to load, the playlist gets expanded again.
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; 0 is passed
				// instead while track info is being shown or fetched.
				startPlaylistExpandService(
					// While track info is being shown, reuse the stored playlist
					(!showingTrackInfo && !gettingTrackInfo) ?
						// Reload the playlist if it's more than a day old
						24 * 60 * 60 * 1000L : 0L);
			} else {
				// The complete playlist comes from the app's resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist, so a list built here and one expanded by
				// the manager carry the same id.
				expander.id = "Audio491533/playlist_925706_405493_491533";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
						R.array.Audio491533_track_files,
						R.array.Audio491533_track_titles,
						R.array.Audio491533_track_descriptions,
						R.array.Audio491533_track_types);
				tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.className = getClass().getName();
				// Built synchronously, so refreshPlaylistView can create the adapter and run any
				// pending autoplay right away.
				playlist = tracks.build();

				refreshPlaylistView();
			}
		} else {
			// The manager is loading. If there's no saved instance state, then this is a
			// new create. Get playlistExpandable and needRefreshAction.
			if (savedInstanceState == null) {
				// A fresh create that finds the manager already loading still has to know whether
				// the refresh item belongs in the menu.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio491533_track_types,
					R.array.Audio491533_track_files);

				needRefreshAction = playlistExpandable;
			}

			if (Audio491533_PlaylistManager.isExpanding(this)) {
				// Shows the spinner now, or marks it for onCreateOptionsMenu if the refresh item
				// doesn't exist yet.
				startRefreshProgress();
	        }
    	}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Get the screen orientation
		Display display =
			((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stored when the screen is created.
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the colors from the toolbar theme until
		// onToolbarSwatchReady supplies swatch colors.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int vibrantColor)
	{
		// -1 marks an absent color, so a color whose value is exactly 0xFFFFFFFF, which equals -1,
		// is treated as absent too.
		if (defaultColor != -1) {
			toolbarColor = defaultColor;

			// If the default color has changed then recolor the music controls
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		// A vibrant color of -1 makes applyToolbarColors derive the accent from the toolbar theme.
		applyToolbarColors(vibrantColor);
		// The shuffle and repeat indicators are tinted again for the modes they show.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void applyToolbarColors(int vibrantColor)
	{
		// The accent comes from the vibrant swatch, or for -1 from the emphasised toolbar text
		// color; if the theme attribute is missing as well, the previous accent stays, which
		// starts as 0xdfffffff.
		if (vibrantColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int titleColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
				titleColor = ThemeUtils.getEmphasisColor(titleColor);
				accentColor = titleColor;
			}
		} else {
			accentColor = vibrantColor;
		}

		// tintColor equals the accent unless a toolbar theme exists, in which case
		// getSecondaryColor derives it from the theme text color and the accent.
		tintColor = accentColor;

		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int titleColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
			tintColor = ThemeUtils.getSecondaryColor(titleColor, accentColor);
		}

		// The play, pause, previous and next buttons and all three texts get the accent; the
		// shuffle and repeat indicators get tintColor, and callers then tint them again by mode.
		ImageView colorView = (ImageView)findViewById(R.id.play);
		if (colorView != null) {
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		colorView = (ImageView)findViewById(R.id.pause);
		if (colorView != null) {
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView colorText = (TextView) findViewById(R.id.track_title);
		if (colorText != null) {
			colorText.setTextColor(accentColor);
		}

		colorText = (TextView) findViewById(R.id.time_current);
		if (colorText != null) {
			colorText.setTextColor(accentColor);
		}

		colorView = (ImageView)findViewById(R.id.prev);
		if (colorView != null) {
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		colorView = (ImageView)findViewById(R.id.next);
		if (colorView != null) {
			colorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		colorView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (colorView != null) {
			colorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		colorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (colorView != null) {
			colorView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		colorText = (TextView) findViewById(R.id.time_total);
		if (colorText != null) {
			colorText.setTextColor(accentColor);
		}
	}

	/**
	 * Sets the layout used by this activity.
	 */
	@Override
	protected void setContentView()
	{
		// The layout inflated here must contain the stub, the recycler, the control buttons and
		// contentAdLayout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/**
	 * The list this screen shows; loads and expansions replace it, and onServiceConnected may swap
	 * in the service's own instance, so the two can be one object.
	 */
	private Playlist playlist;

	// when true, user wants to keep the refresh progress spinning
	private boolean progressWhenReady;

	// when true, the refresh action will appear in the menu
	private boolean needRefreshAction;

	// See if the playlist can be expanded
	private boolean playlistExpandable;

	// Show the refresh progress on the refresh menu item, or remember to do so once it exists.
	private void startRefreshProgress()
	{
		// If the refresh item exists, its action view expands now and the flag is cleared;
		// otherwise the flag stays set until onCreateOptionsMenu can start the spinner.
		boolean spinRefreshMenu = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			spinRefreshMenu = false;
		}

		progressWhenReady = spinRefreshMenu;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// The flag is cleared even when no item exists, so a later menu build won't start a
		// spinner.
		progressWhenReady = false;
	}

	private MenuItem refreshMenuItem;

	// Load the stored playlist if it's not older than the given age
	private void startPlaylistExpandService(long maxAgeMillis)
	{
		// Asks the manager to load the stored file within the given age; it answers with
		// PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
		Intent intent = new Intent(
				"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.LOAD", null,
				this, Audio491533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
				"Audio491533_playlist.json");
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Start the expand service
		Intent intent = new Intent(
			"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio491533_PlaylistManager.class);
		// An empty list with this screen's id, modes and class is put in the manager's static slot
		// before startService, so it is in place when the EXPAND request is handled.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio491533/playlist_925706_405493_491533";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio491533_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio491533_track_files);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio491533_track_titles);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio491533_track_descriptions);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio491533_track_types);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
				"Audio491533_playlist.json");
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshProgress();
	}

	private void refreshPlaylistView()
	{
		// Called from onCreate after recyclerView is set, so this guard only matters if that order
		// changes.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once, with this activity as the click and context-menu listener;
		// later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this,
				this,
				this,
				playlist,
		        R.layout.audio_list_row_audio491533);

			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs =
				getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is the first fully visible row saved by savePlaybackState; the scroll goes
			// back to it every time the list is refreshed.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Same rule as onServiceConnected: whichever of the two runs first with both a list
			// and a service uses up the autoplay flags, so playback starts at most once.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();

				if (isStopped || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();

				if (isStopped || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * -1 means no track was requested through AutoPlayTrack; any other value is the index to
	 * autoplay.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;

	private boolean retainingInstance;

	/**
	 * Static, so every instance of this activity shares one AppInfo.
	 */
	private static MivorioActivity.AppInfo appInfo = new MivorioActivity.AppInfo();

	@Override
	public String[] getParentClassNamesArray()
	{
		Resources res = getResources();
		// The parent class names come from a string array resource, not from code.
		return res.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Returns whether the parent activity is reachable with the material theme.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// The check is made for the "material" theme name.
		return appInfo.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded again into the same layout that onCreate used.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// If we're fetching track info then we should save the item whose info we're getting so
		// it can be fetched again when the activity is recreated
		if (pendingItem != null) {
			// The item is stored as a Parcelable, so AudioItem must be Parcelable; onCreate treats
			// its presence as a lookup still in progress.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastFailedHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate falls back to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// onCreate puts this text back into the title view before the service reconnects.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void savePlaylist()
	{
		// The SAVE intent carries only the file name; the list travels through the manager's
		// static slot set just below.
		Intent intent = new Intent(
			"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.action.SAVE", null,
			this, Audio491533_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev405493.app925706.PlaylistManager.extra.FILENAME",
				"Audio491533_playlist.json");
		Audio491533_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Give the player the new playlist, keeping the track that is currently playing
	private void replacePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a bound service and a new list. If the service's list matches
		// neither the old local list nor the new one, the service keeps its own list; otherwise
		// the new list gets the playing track's index and the service takes it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: service at index 4 playing item X, while index 4 no longer holds X;
					// X is searched in the new list by item and then by URI, and if found at 6,
					// index 6 becomes current; an index isValidIndex rejects leaves the new list's
					// index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's state is copied so that savePlaybackState stores what the player
				// is really doing.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaybackState()
	{
		if (layoutManager != null) {
			// -1, when no row is fully visible, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}

			// Save the current position in the list and the current track
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor prefs = settings.edit();
				if (prefs != null) {
					prefs.putInt("listIndex", position);
					if (playlist != null) {
						// The state name and current index are stored next to the list position in
						// the activity's own preferences file.
						prefs.putString("playerState", playlist.playerState.name());
						prefs.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefs.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so no runtime
		// check is made.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			// PHONE_TYPE_NONE means the device has no telephony radio; a missing TelephonyManager
			// is treated as having telephony.
			if (telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	// Request WRITE_EXTERNAL_STORAGE permission if it's required and set as selected sound type.
	private void requestStoragePermissionAndSet(int requestCode, int menuItemIndex)
	{
		// The group and index are stored first, because the permission answer comes back later in
		// onRequestPermissionsResult, which reads them.
		pendingPermissionRequest = requestCode;
		pendingPermissionSound = menuItemIndex;
		int checkResult =
				ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (checkResult != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale is due, a dialog explains first: OK requests the
			// permission with the stored code, while Cancel, back or a touch outside clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show permission info dialog
				String msg = getString(R.string.file_save_permission_request);
				showPermissionDialog(msg,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
						{
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio491533.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionSound = -1;
								break;
							}
						}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionSound = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the sound is set at once: codes 1, 2 and 3 mean
			// ringtone, notification and alarm, and any other code sets nothing but still clears
			// the pending state.
			switch (requestCode) {
			case 1:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionSound = -1;
		}
	}

	// Request WRITE_SETTINGS permission if it's required and set as selected sound type.
	private void requestWriteSettingsPermission(int requestCode, int menuItemIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionSound = menuItemIndex;

		// Show permission info dialog
		String msg = getString(R.string.write_settings_permission_request);
		// OK opens the system write-settings screen for this package; onActivityResult picks up
		// the result under REQUEST_WRITE_SETTINGS and goes on with the storage step using the
		// stored group and index.
		showPermissionDialog(msg,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
						new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(
						Uri.parse("package:com.mivorio.dev405493.app925706"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingPermissionSound = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionSound = -1;
			}
		});
	}

	// returns the correct name for the sound type
	private String getSoundTypeName(int type)
	{
		int stringId;
		// Only the three RingtoneManager types are valid; callers never pass any other.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: stringId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
        return getString(stringId);
	}

	// Set the audio file at the index in the current playlist as the sound type described by type
	private void setAsSound(int index, int type)
	{
		// Checks run in order: storage mounted, list present, valid index, not a live stream, and
		// a telephony device for ringtones; each failure shows a toast and stops. Only after all
		// of them is SetRingtoneService started with the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			// An index of -1, as left by a cleared pending request, yields no item and leads to
			// the error toast.
			AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (selectedItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (selectedItem.type.isLiveStream()) {
				String typeName = getSoundTypeName(type);
				String errorMsg = getString(R.string.unable_to_set_live_stream, typeName);

				Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent ringtoneService = new Intent(this, SetRingtoneService.class);
			ringtoneService.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_ITEM",
					selectedItem);
			String audioFolder = playlist.folder;
			ringtoneService.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.AUDIO_FOLDER",
					audioFolder);
			ringtoneService.putExtra("com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_TYPE",
					type);
			startService(ringtoneService);
		} else {
			String typeName = getSoundTypeName(type);
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, typeName),
				Toast.LENGTH_LONG).show();
		}
	}

	private void showPermissionDialog(String message,
										DialogInterface.OnClickListener okListener,
										DialogInterface.OnCancelListener cancelListener)
	{
		// The OK and Cancel buttons share one listener, which tells them apart by the button
		// constant it receives.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)    // Not a typo; both buttons use okListener
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
		case 1:
			// An empty grantResults, which Android reports when the request is interrupted, sets
			// nothing.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPermissionSound, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending state is cleared after every result, including codes handed to the
		// superclass.
		pendingPermissionRequest = -1;
		pendingPermissionSound = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// The result code from the settings screen is ignored; whether the permission was
			// granted is checked directly instead.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionSound != -1) {
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionSound);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionSound = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping this instance; onPause clears the flag
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Play, pause, and stop the current track by passing playback commands to the
	 * player service.
	 * Go to the next or previous track in the playlist.
	 */
	@Override
	public void onClick(View view)
	{
		Intent actionIntent = null;
		String action = null;
		String eventName = null;
		// Nothing happens for a null view, so the locals above stay null.
		if (view == null) {
			return;
		}

		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// Play always hands this list to the service first, so pressing play while another
				// list was playing switches to this one at its current index, or 0 without a list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				// Playlist and track index have no effect on already playing tracks
				actionIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				actionIntent.putExtra("com.mivorio.dev405493.app925706.extra.TRACK_INDEX", trackIndex);
				actionIntent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", 0);
				startService(actionIntent);

				action = getEventAction();
				eventName = getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				actionIntent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());
				startService(actionIntent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				actionIntent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
				startService(actionIntent);
			}
		} else if (viewId == R.id.prev) {
			// With this list playing, the service moves; otherwise only the local current index
			// moves and the rows redraw, so the next play starts from there.
			if (isPlayingCurrentPlaylist()) {
				actionIntent = new Intent(audioService.getPreviousAction(), null,
					this, audioService.getClass());
				startService(actionIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			// Next works like previous; the local advance is marked MANUAL for the playlist.
			if (isPlayingCurrentPlaylist()) {
				actionIntent = new Intent(audioService.getNextAction(), null,
					this, audioService.getClass());
				startService(actionIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes and shows a toast naming the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Each press moves the repeat mode one step through OFF, ONE_TRACK and ALL_TRACKS and
			// back to OFF, with a toast naming the new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

    //------------------------------------------------------------------
	/**
	 * Called when the track list is clicked to start playing that track.
	 */
	@Override
	public void onTrackClicked(int trackIndex)
	{
		// A negative index such as RecyclerView.NO_POSITION (-1) is ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		String action = getEventAction();
		String eventName = getActivityTitleForAnalytics();
	}

	/**
	 * The item whose info is being fetched; non-null means a lookup is running, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	AudioItem pendingItem;

	/**
	 * Holds the running info task so that the progress dialog's cancel and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog use.
     */
    static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_PROGRESS_DIALOG = 3;

	// Set true when track info for the current track is being displayed
	boolean showingTrackInfo;

	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			// cancel(true) may interrupt the background thread, and the field is cleared so no
			// callback sees a stale task.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		// The services were already unbound in onStop; only the reference is dropped here.
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playbackType = PodcastPreferences.getPlaybackType(this);

		// If we're not connected to the AudioService, start and bind it now.
		if (serviceBound == false && bindRequested == false) {
			// Set before bindService, so playTrack and onStop know a bind is pending before
			// onServiceConnected runs.
			bindRequested = true;

			int playerType = 0;

			Intent intent = new Intent("com.mivorio.dev405493.app925706.audio.action.START",
							null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev405493.app925706.extra.PLAYER_TYPE", playerType);
			// BIND_AUTO_CREATE creates the service if it isn't running, so binding alone is enough
			// to reach it.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The null checks on each receiver keep a second onStart from registering it twice; onStop
		// sets them back to null.
		if (audioServiceReceiver == null) {
			IntentFilter playbackFilter =
					new IntentFilter("com.mivorio.dev405493.app925706.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.mivorio.dev405493.app925706.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.mivorio.dev405493.app925706.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.mivorio.dev405493.app925706.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.mivorio.dev405493.app925706.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}

		// The download cache is bound while the screen is shown.
		if (!cacheBound) {
			// cacheConnection sets cacheBound and starts CacheStatusTask once the connection is
			// made.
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
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev405493.app925706.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev405493.app925706.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistDownloadFilter = new IntentFilter(
					"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistDownloadFilter.addAction(
					"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistDownloadFilter.addAction(
					"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistDownloadFilter.addAction(
					"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistDownloadFilter.addAction(
					"com.mivorio.dev405493.app925706.Audio491533.PlaylistManager.broadcast.ERROR");
			playlistDownloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistDownloadFilter);
			}
		}

		// Until the player connects, this shows the placeholder state; onServiceConnected calls it
		// again with the service.
		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// With an EXPANDED manager status the expansion runs again; with SAVED the stored file is
		// reloaded within one day (86,400,000 ms); any other status changes nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio491533_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistExpandService(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause, so refreshPlaylistView can scroll back to it
		// later.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving; a fixed list is built
		// from resources again on every create.
		if (playlistExpandable && !Audio491533_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// Cancelling stops the task's loop between items, and onPostExecute then skips the
			// redraw.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service when we stop the activity.
		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind still pending, because bindService registered the
			// connection.
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Both views are looked up again on next use, since the seek bar and title lookups are
		// lazy.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Nothing to do when the user leaves the activity
	}

    //------------------------------------------------------------------
	/**
	 * Calls MivorioActivity to create every activity's standard options menu. Then calls
	 * the menu update function so derived activities can add options menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Populate the standard options menu.
		MenuInflater inflater = getMenuInflater();
		// The menu is inflated before the share and refresh items are adjusted, because both are
		// looked up in it.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action in the toolbar
		if (shareActionEnabled) {
			MenuItem item;
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; keeping a reference lets
		// startRefreshProgress and stopRefreshProgress expand or collapse it.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Initialize the options menu specific to this activity.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Update menu, if it exists
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Marks the shuffle submenu item that matches the stored mode; SEQUENTIAL maps to
				// off and anything else to on.
				int itemId = (getShuffleMode() ==
					Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;

				MenuItem idMenuItem = subMenu.findItem(itemId);
				if (idMenuItem != null) {
					idMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				// Marks the repeat submenu item that matches the stored mode; any mode other than
				// ONE_TRACK and ALL_TRACKS marks off.
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem idMenuItem = subMenu.findItem(itemId);
				if (idMenuItem != null) {
					idMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

    //------------------------------------------------------------------
	/**
	 * Called when the general menu items are chosen.
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		Intent intent;
		boolean handled = false;
		switch (itemId) {
			case R.id.goto_current_track:
			{
				// This item always shows the no-current-track toast.
				Toast.makeText(Audio491533.this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			// Set the repeat mode to off (actually, stop repeating items)
			case R.id.repeat_mode_off:
				// The repeat items only act when a list exists; otherwise handled stays false and
				// the superclass gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			// Set the repeat mode to a single track
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// Set the repeat mode to all tracks, meaning the tracks repeat back to
			// the start of the list.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// Set the shuffle mode off, so tracks are always selected in order
			case R.id.shuffle_mode_off:
				// handled stays false, so after the mode is set the superclass also gets the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Set the shuffle mode on, so tracks are selected in random order
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			// Share the current track
			case R.id.share:
			{
				String messageText = "";

				// With a current track in the service, the text is listening_to with its title,
				// plus the URI for remote items; otherwise the local current item's text is used.
				// Example: title "Song" at remote URI u gives the listening_to text for "Song", a
				// space, then u.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0  &&
							!title.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (messageText.length() > 0) {
							messageText += " ";
						}
						messageText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					messageText = getNowPlayingText(currentItem);
				}

				// An empty text falls back to listening_to with the app label text.
				if (messageText.length() == 0) {
					messageText =
						getString(R.string.listening_to,
							ShareDefaults.getText(this, appLabelResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
			}

			// Expand the playlist and overwrite the saved playlist
			case R.id.refresh:
				// The list position is saved first, so the expanded list scrolls back to it.
				savePlaybackState();
				expandPlaylist();

				// Log this event
				String action = getEventAction();
				String eventName = getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
			{
				if (audioService != null) {
					Intent actionIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(actionIntent);
				}
				handled = true;
				break;
			}
		}

		// If the item wasn't handled, let the superclass's version implement it. If both
		// versions returned false, let the system's version handle it.
		if (!handled) {
			if (super.onOptionsItemSelected(item) == true) {
				return true;
			}
		} else {
			return true;
		}

		return false;
	}

    //------------------------------------------------------------------
	/**
	 * Called when a context menu is built for a track in the list.
	 */

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex)
	{
		// Each group added here matches a case in onContextItemSelected, and each item's id is the
		// track index, which that handler reads back.
		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			// Get the selected item
			AudioItem selectedItem = playlist.getItem(menuItemIndex);

			// Set the context menu header
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone item also needs telephony, the same check setAsSound makes.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}

			// The download and playback items, each on the condition its handler checks
			if (selectedItem != null) {
				// Download items need a cacheable item that isn't a live stream, which is the same
				// test the two download cases apply.
				if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					menu.add(11, menuItemIndex, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, menuItemIndex, 0, R.string.audio_context_menu_download);
				}
				if (audioCacheService != null) {
					CacheItem.CacheState state = audioCacheService.getItem(selectedItem.uri).state;
					if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, menuItemIndex, 0, R.string.audio_context_menu_cancel_download);
					}
				}
				menu.add(14, menuItemIndex, 0, R.string.audio_context_menu_play);
				boolean downloaded = audioCacheService != null && audioCacheService.isInCache(selectedItem.uri);
				if (downloaded) {
					menu.add(15, menuItemIndex, 0, R.string.audio_context_menu_play_downloaded);
				}
				boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(menuItemIndex);
				if (current) {
					menu.add(16, menuItemIndex, 0, R.string.audio_context_menu_pause);
					menu.add(17, menuItemIndex, 0, R.string.audio_context_menu_stop);
				}
				// Restart is offered for the current track, or whenever both services are bound,
				// which covers both paths of its handler.
				if (current || (audioService != null && audioCacheService != null)) {
					menu.add(18, menuItemIndex, 0, R.string.audio_context_menu_restart);
				}
				if (downloaded) {
					menu.add(19, menuItemIndex, 0, R.string.audio_context_menu_delete_file);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so updateTrackInfoText and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a closed dialog isn't
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_PROGRESS_DIALOG:
                dialog = new ProgressDialog(this);

                ProgressDialog progressDlg = (ProgressDialog) dialog;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel only acts while a task runs; removeDialog drops the managed
                        // dialog, so the next showDialog creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs on every showDialog: the info dialog fills its views, and the progress dialog
		// starts the lookup for pendingItem.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			updateTrackInfoText(this);
		} else if (id == TRACK_PROGRESS_DIALOG) {
			final AudioItem item = pendingItem;
			if (item != null) {
				// Live streams may have Shoutcast metadata
				if (item.type.isLiveStream()) {
					// A stream is only queried when its URI differs from the last URI that failed.
					if (shouldFetchTrackInfo(item.uri)) {
						pendingItem = item;
						// The stats go to the dialog; a failed lookup records the URI and says so.
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(
								new Audio491533_StreamInfoCallback(this, item),
								new Audio491533_TrackInfoErrorRunnable(this));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { item.uri });
						return;
					}

					// Show the dialog without Shoutcast info
					handleLoadResult(this, item, LoadResult.empty());
					return;
				}

				pendingItem = item;

				// Get the track metadata on a background thread. The task
				// will display the dialog when it's done.
				TrackInfoCallback listener = new Audio491533_TrackInfoCallback(this, item);

				// Assets are opened at folder/uri when the list has a folder, e.g. folder "audio"
				// and uri "a.mp3" give "audio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;

					try {
						String filename = item.uri;
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							filename = audioFolder + "/" + filename;
						}

						// openFd throws IOException for a missing asset or one stored compressed.
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						// The dialog opens with only the item's title and description.
						if (handler != null) {
							handler.post(new Audio491533_TrackInfoShowRunnable(this, item));
						}

						return;
					}
				}

				// Items that are neither streams nor assets are looked up by URL.
				UrlInfoTask urlTask = new UrlInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}

			// There are no pending tasks, so go ahead and remove the progress
			// dialog
			if (handler != null) {
				// With no pending item, the removal is posted so it runs after the current
				// showDialog call has finished.
				handler.post(new Runnable() {
					@Override
					public void run()
					{
						removeDialog(TRACK_PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	// Track info of a stream is only fetched if it didn't fail before
	private boolean shouldFetchTrackInfo(String uri)
	{
		// A null URI is never fetched, and a URI equal to the last failed one isn't fetched again.
		return uri != null && !uri.equals(lastFailedHtml);
	}

    /**
     * Set when the cache service connects and nulled in onStop; every use checks it for null.
     */
    private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once connected, the cache file is selected and the merge started before
			// CacheStatusTask checks the rows against the cache.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.startMerge("Audio491533_cache.dat");

			// Bring the rows' cache status up to date
			cacheTask = new CacheStatusTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Only the flags are cleared here; the audioCacheService reference stays until onStop
			// nulls it.
			pendingTask = null;
		}
	};

	private CacheChangeListener pendingTask;

	private boolean isCachedFilePresent(String path)
	{
		// This is false when the cache service is unbound or the path is null or empty.
		// The entry's path is the downloaded file's own path.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(path).exists();
	}

	/**
	 * Example: title "T", artist "A", album "B", no year gives "T (A, B)"; only a year "1999"
	 * gives "T (1999)"; remote items add a space and the URI; with no title the URI alone is used;
	 * the result always goes into listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String trackDescription = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String trackTitle = item.title;
				String trackArtist = item.artist;
				String trackYear = item.year;
				String trackAlbum = item.album;

				boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasTrackYear = trackYear != null && trackYear.length() > 0;
				boolean hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;

				if (hasTrackArtist || hasTrackYear || hasTrackAlbum) {
					trackDescription = trackTitle + " (";
					if (hasTrackArtist) {
						trackDescription += trackArtist;
						if (hasTrackYear) {
							trackDescription += ", " + trackYear;
						}
						if (hasTrackAlbum) {
							trackDescription += ", " + trackAlbum;
						}
					} else if (hasTrackYear) {
						trackDescription += trackYear;
						if (hasTrackAlbum) {
							trackDescription += ", " + trackAlbum;
						}
					} else if (hasTrackAlbum) {
						trackDescription += trackAlbum;
					}
					trackDescription += ")";
				} else {
					trackDescription = trackTitle;
				}

				// Add the track's URI when it is a URL
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDescription = item.uri;
			}
		}

		String nowPlayingText =
			getString(R.string.listening_to, trackDescription);
		return nowPlayingText;
	}

	/**
	 * Stored from the display in onCreate.
	 */
	private int lastRotation;

	/**
	 * Shows the track info dialog for the item with the stream stats of the result. A null or
	 * empty result shows only the item's title and description.
	 */
	static void handleLoadResult(final Audio491533 activity, final AudioItem item, final LoadResult result)
	{
		// The lookup is cleared at once so that a second request can start. The UI work is posted
		// to the main thread, because task callbacks may arrive from elsewhere.
		resetTrackInfoLookup(activity);

		if (activity.handler != null) {
			activity.handler.post(new Runnable() {
				@Override
				public void run()
				{
					activity.removeDialog(TRACK_PROGRESS_DIALOG);

					String shoutcast;
					// LoadResult.empty() is compared by reference, so only that same instance, or
					// null, takes the title-only branch.
					if (result == null || result == LoadResult.empty()) {
						// Just use the provided track title
						activity.trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");

						// Example: item "Radio" with song "Tune" gives "Radio", two line
						// separators, then "Tune"; an empty song title leaves "Radio".
						activity.trackInfoTitle = result.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + result.getSongTitle()
								: item.title;

						shoutcast =
							activity.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator +
							activity.getString(R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners) +
								lineSeparator +
							activity.getString(R.string.metadata_peak_listeners,
									result.peakListeners) +
								lineSeparator +
							activity.getString(R.string.metadata_max_listeners,
									result.maxListeners) +
								lineSeparator +
							activity.getString(R.string.metadata_bitrate, result.bitrate);
					}
					activity.trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so values from an earlier lookup don't
					// show for this item.
					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = item.description;
					resetTrackInfoScroll(activity);

					activity.showingTrackInfo = true;

					// showDialog calls onPrepareDialog, which calls updateTrackInfoText to fill
					// the views from these fields.
					activity.showDialog(TRACK_INFO_DIALOG);
				}
			});
		}
	}

	/**
	 * Ends the running track info lookup, so a new one can start.
	 */
	static void resetTrackInfoLookup(Audio491533 activity)
	{
		activity.trackInfoTask = null;
		activity.pendingItem = null;
	}

	/**
	 * A dialog for a new item opens scrolled to the top.
	 */
	static void resetTrackInfoScroll(Audio491533 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views from the trackInfo fields while the dialog is shown.
	 */
	static void updateTrackInfoText(final Audio491533 activity)
	{
		// Nothing happens unless the dialog is marked as showing and its view exists. The title
		// falls back to track_has_no_title, and each of the five sections shows its heading, line
		// and text only when its text is non-empty, hiding all three otherwise.
		if (activity.showingTrackInfo && activity.trackInfoView != null) {
			// Set properties for the summary and detail views
			TextView descriptionTextView = (TextView)
					activity.trackInfoView.findViewById(R.id.title_text);
			if (descriptionTextView != null) {
				if (activity.trackInfoTitle == null || activity.trackInfoTitle.length() == 0) {
					String noTitleText = activity.getString(R.string.track_has_no_title);
					descriptionTextView.setText(noTitleText);
				} else {
					descriptionTextView.setText(activity.trackInfoTitle);
				}
			}

			// Set the artist metadata
			View artistHeading = activity.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = activity.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)
					activity.trackInfoView.findViewById(R.id.artist_text);
			if (activity.trackInfoArtist != null && activity.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(activity.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			// Set the album metadata
			View albumHeading = activity.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = activity.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)
					activity.trackInfoView.findViewById(R.id.album_text);
			if (activity.trackInfoAlbum != null && activity.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(activity.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			// Set the year metadata
			View yearHeading = activity.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = activity.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)
					activity.trackInfoView.findViewById(R.id.year_text);
			if (activity.trackInfoYear != null && activity.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(activity.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			// Set the shoutcast metadata
			View shoutcastHeading = activity.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = activity.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)
					activity.trackInfoView.findViewById(R.id.shoutcast_text);
			if (activity.trackInfoShoutcast != null && activity.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(activity.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			// Set the description metadata
			View descriptionHeading = activity.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = activity.trackInfoView.findViewById(R.id.description_line);
			TextView description2TextView = (TextView)
					activity.trackInfoView.findViewById(R.id.description_text);
			if (activity.trackInfoDescription != null && activity.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (description2TextView != null) {
					description2TextView.setText(activity.trackInfoDescription);
					description2TextView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView)
							activity.trackInfoView.findViewById(R.id.scrollview);
					// The saved scroll offset is only applied when a description is shown, since
					// the scroll view is looked up inside that branch.
					if (scrollView != null) {
						// The scroll is posted, so it applies after the dialog has been laid
						// out. Restoring activity.trackInfoScrollY before layout would have no effect.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, activity.trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (description2TextView != null) {
					description2TextView.setVisibility(View.GONE);
				}
			}
		}
	}

	// Brings the cache status of the playlist's tracks up to date
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Runs off the UI thread. With the player bound it also sets the current item's PLAYING,
		 * STREAMING or PAUSED state and stops stale playing states on other rows; without the
		 * player it only matches the pinned and downloaded states to files on disk. Returns
		 * whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageAvailable = CachePolicy.isStorageAvailable();
				boolean downloadAllowed = CachePolicy.isAutoDownloadAllowed();
				if (audioService != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist
							? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					// isCancelled is checked before each item, so a cancel from onStop ends the
					// loop between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						if (audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// A pinned entry whose file is gone, or whose storage is unavailable,
							// is unpinned.
							if (cacheItem.pinned) {
								if (!(storageAvailable && isCachedFilePresent(cacheItem.filePath))) {
									audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && isCachedFilePresent(cacheItem.filePath)) {
									audioCacheService.setItemFlag(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = cacheItem.state;
							// QUEUED entries start downloading only while auto-download is allowed
							// and the item can be cached.
							if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									audioCacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentItem)) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item of the playing list gets the player's live state; an
						// item neither playing nor paused is skipped.
						if (isCurrentPlaylist && isCurrentItem) {
							CacheItem.CacheState playingStatus;
							if (audioService.isPlaying()) {
								playingStatus = audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else {
								if (!audioService.isPaused()) {
									continue;
								}
								playingStatus = CacheItem.CacheState.PAUSED;
							}
							audioCacheService.setStatus(uri, playingStatus);
							changed = true;
						}
					}
				} else {
					// Without the player, no playing states are touched; only pinned and
					// downloaded entries are checked against the file system.
					int size = playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (storageAvailable && isCachedFilePresent(cacheItem.filePath)) {
									continue;
								}
								audioCacheService.setItemFlag(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && isCachedFilePresent(cacheItem.filePath)) {
									audioCacheService.setItemFlag(uri, true);
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}

		/**
		 * Runs on the UI thread; the rows are redrawn only when something changed and the task
		 * wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
