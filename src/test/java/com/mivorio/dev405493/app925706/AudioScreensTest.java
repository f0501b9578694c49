/*
 * Runs the same jobs on every audio screen listed in screens(), one run per row, opening each
 * screen from the home screen through the ScreenTestBase helpers (open, row, click, chooseFromRow,
 * offered, player, host). Each row gives the screen class and its home entry, its asset folder,
 * two asset names and titles, the list row that holds a URL track with its URL and title, and the
 * stream row. The tests share the base class's screen, controller and host. Most tests open the
 * screen, tap a row and call host.run() before checking the player, because the checks read
 * playback state after the tap has been handled.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs every audio screen does, run on each screen as it is opened from the home screen.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class AudioScreensTest extends ScreenTestBase {

    /** A screen, and the rows of its list that the jobs use: rows 0 and 1 are assets. */
    private final Class<? extends MivorioActivity> type;
    /**
     * Home screen entry that open() uses to reach this screen.
     */
    private final int entry;
    /**
     * Asset folder name; it also names the screen's playlist preferences and locates the asset
     * file under src/main/assets.
     */
    private final String folder;
    /**
     * Asset file names; the player reports these as the current item's uri.
     */
    private final String[] assets;
    private final String[] assetTitles;
    /**
     * Row of the URL track; it is 3 on the first screen and 2 on all the others.
     */
    private final int urlRow;
    /**
     * The URL the cache and the share text are checked against.
     */
    private final String url;
    private final String urlTitle;
    /** -1 when the list has no stream. */
    private final int streamRow;

    /**
     * The runner passes each screens() row to this constructor in column order.
     */
    public AudioScreensTest(Class<? extends MivorioActivity> type, int entry, String folder, String[] assets,
            String[] assetTitles, int urlRow, String url, String urlTitle, int streamRow) {
        this.type = type;
        this.entry = entry;
        this.folder = folder;
        this.assets = assets;
        this.assetTitles = assetTitles;
        this.urlRow = urlRow;
        this.url = url;
        this.urlTitle = urlTitle;
        this.streamRow = streamRow;
    }

    /**
     * Each run is labelled by column 2, the folder name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{2}")
    public static List<Object[]> screens() {
        // Only the first row has a stream row (2); the rest give -1, so their runs skip the stream
        // half of trackInfoShowsTagsAndStreamStats.
        return Arrays.asList(new Object[][] {
            { Audio491533.class, 0, "Audio491533", new String[] { "track1.wav", "track2.wav" },
                new String[] { "Placeholder track 1", "Placeholder track 2" },
                3, "http://podcasts.example.com/episode1.wav", "Episode 1", 2 },
            { Audio491525.class, 1, "Audio491525", new String[] { "chime1.wav", "chime2.wav" },
                new String[] { "Placeholder chime 1", "Placeholder chime 2" },
                2, "http://files.example.com/episode2.wav", "Placeholder download", -1 },
            { Audio491669.class, 2, "Audio491669", new String[] { "beep1.wav", "beep2.wav" },
                new String[] { "Placeholder beep 1", "Placeholder beep 2" },
                2, "http://files.example.com/episode1.wav", "Placeholder download", -1 },
            { Audio491687.class, 3, "Audio491687", new String[] { "bell1.wav", "bell2.wav" },
                new String[] { "Placeholder bell 1", "Placeholder bell 2" },
                2, "http://files.example.com/episode2.wav", "Placeholder download", -1 },
            { Audio491559.class, 4, "Audio491559", new String[] { "pluck1.wav", "pluck2.wav" },
                new String[] { "Placeholder pluck 1", "Placeholder pluck 2" },
                2, "http://files.example.com/episode1.wav", "Placeholder download", -1 },
            { Audio491699.class, 5, "Audio491699", new String[] { "drum1.wav", "drum2.wav" },
                new String[] { "Placeholder drum 1", "Placeholder drum 2" },
                2, "http://files.example.com/episode2.wav", "Placeholder download", -1 },
            { Audio491684.class, 6, "Audio491684", new String[] { "whistle1.wav", "whistle2.wav" },
                new String[] { "Placeholder whistle 1", "Placeholder whistle 2" },
                2, "http://files.example.com/episode1.wav", "Placeholder download", -1 },
            { Audio491685.class, 7, "Audio491685", new String[] { "horn1.wav", "horn2.wav" },
                new String[] { "Placeholder horn 1", "Placeholder horn 2" },
                2, "http://files.example.com/episode2.wav", "Placeholder download", -1 },
        });
    }

    /**
     * Every test opens its screen this way, from its row's home entry and class.
     */
    private void open() throws Exception {
        open(entry, type);
    }

    @Test
    public void listShowsTheTracks() throws Exception {
        open();
        // Row 0 shows the first asset's title and the URL row shows the URL track's title.
        assertEquals(assetTitles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(urlTitle, ((TextView) row(urlRow).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        row(1).performClick();
        host.run();
        assertTrue(player().isPlaying());
        assertEquals(assets[1], player().getCurrentItem().uri);
        assertTrue(row(1).isActivated());
        assertEquals(assetTitles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The player's notification reopens this screen.
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(type.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void playerButtonsAndSeek() throws Exception {
        open();
        row(0).performClick();
        host.run();
        // Pausing makes the play button visible.
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        // Next moves from asset 0 to asset 1, and previous moves back.
        click(R.id.next);
        assertEquals(assets[1], player().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(assets[0], player().getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true to act like a user drag to 5000 ms,
        // and the looper is then idled so the seek is handled: 5000 ms reads as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, player().getPosition());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatReachTheServiceAndPersist() throws Exception {
        open();
        row(0).performClick();
        host.run();
        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
        // Once the cycle is back at OFF, the menu item sets ALL_TRACKS directly.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        // Shuffle is left on SHUFFLE, which is what the reopened screen must show.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // A new screen starts with the modes chosen here.
        controller.pause().stop().destroy();
        host.run();
        open();
        Playlist playlist = player().getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void timeBlinksWhilePaused() throws Exception {
        open();
        row(0).performClick();
        host.run();
        View time = screen.findViewById(R.id.time_current);
        // While playing, the time stays visible after 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        // While paused, two readings taken 500 ms apart differ, which shows the label is blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
        // Play shows the time at once, and it stays shown 500 ms later.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareSendsTheNowPlayingText() throws Exception {
        open();
        row(0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // For an asset the share text is "Listening to " followed by the title, with no address.
        assertEquals("Listening to " + assetTitles[0], share.getStringExtra(Intent.EXTRA_TEXT));

        // Context item 4 on the URL row starts a share whose text adds the URL after the title.
        chooseFromRow(urlRow, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to " + urlTitle + " " + url, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStats() throws Exception {
        // Data sources built from file descriptors are keyed as "asset@" plus the offset, so
        // metadata registered under the asset's start offset is what the screen's retriever reads.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset is opened only to learn its start offset, and is closed again before the
        // screen opens.
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/" + assets[0]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        asset.close();
        open();

        // Context item 6 shows the track info dialog; settle() lets it finish loading before it is
        // read.
        chooseFromRow(0, 6);
        TestSupport.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album was registered, so the album line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        info.dismiss();
        if (streamRow < 0) {
            return;
        }

        // Robolectric's showDialog prepares only a new dialog; Android prepares it on every show.
        screen.removeDialog(2);
        // Dialog 2 was removed, so this show builds and prepares a new dialog for the stream row.
        chooseFromRow(streamRow, 6);
        TestSupport.settle();
        info = ShadowDialog.getLatestDialog();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stats text must hold the listeners line formatted with 0 and 0.
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("stream"));
    }

    @Test
    public void trackInfoProgressIsRestoredWhileTheListLoads() throws Exception {
        open();
        // Selecting offered item 6 on row 0 opens the info progress dialog.
        screen.onContextItemSelected(offered(0, 6));
        // Setting the status to LOADING in the preferences named after the folder means the list
        // is still loading when the screen is restored.
        home.getSharedPreferences("com.mivorio.dev405493.app925706." + folder + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Android saves the shown progress dialog with the screen and prepares it again on restore;
        // Robolectric's showDialog keeps it out of the saved state.
        Bundle state = new Bundle();
        // The saved-dialog bundle is built by hand in Android's layout, with dialog id 3 and its
        // own saved state.
        controller.saveInstanceState(state);
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        controller.pause().stop().destroy();
        // The screen is rebuilt with the same intent and the saved state, and the restored dialog
        // must end up showing row 0's title.
        controller = Robolectric.buildActivity(type, screen.getIntent()).setup(state);
        TestSupport.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(assetTitles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void alarmSoundAsksForPermissionsThenIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        // Setting WRITE_SETTINGS to IGNORED makes the screen ask before it sets the alarm.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // External storage is reported as mounted for the alarm sound copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        // Context item 3 on row 0 sets the alarm sound.
        chooseFromRow(0, 3);
        // First the screen asks to change system settings, and opens the system's page for it.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Other activities started for result are skipped until the manage-write-settings page is
        // found.
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // The user allows it there, then the storage permission is asked for and granted.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted through request code 3.
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();

        // The alarm sound now set has the same byte length as the asset file.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        try (InputStream sound = screen.getContentResolver().openInputStream(alarm)) {
            assertEquals(new File("src/main/assets/" + folder + "/" + assets[0]).length(), sound.readAllBytes().length);
        }
    }

    @Test
    public void downloadPlayAndDelete() throws Exception {
        open();
        AudioCacheService cache = host.cache.get();
        // Item 12 is not offered on asset row 0.
        assertNull(offered(0, 12));
        assertTrue(chooseFromRow(urlRow, 12));
        // After item 12 the URL is cached and its file exists.
        assertTrue(cache.isInCache(url));
        assertTrue(new File(cache.getCachePath(url)).exists());

        // A downloaded track plays from its file, and the playback items act on it.
        assertTrue(chooseFromRow(urlRow, 15));
        // Items 15, 16, 18, 17 and 14 leave the player playing from a file, paused, at position 0,
        // stopped, and playing again, in that order.
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertTrue(chooseFromRow(urlRow, 16));
        assertTrue(player().isPaused());
        assertTrue(chooseFromRow(urlRow, 18));
        assertEquals(0, player().getPosition());
        assertTrue(chooseFromRow(urlRow, 17));
        assertTrue(player().isStopped());
        assertTrue(chooseFromRow(urlRow, 14));
        assertTrue(player().isPlaying());
        click(R.id.pause);

        // Item 19 removes the download; after settle() the URL is no longer cached and item 19 is
        // no longer offered.
        assertTrue(chooseFromRow(urlRow, 19));
        TestSupport.settle();
        assertFalse(cache.isInCache(url));
        assertNull(offered(urlRow, 19));

        // Download and play: the track plays from its file once it is in the cache.
        click(R.id.next);
        // Item 11 downloads the URL track and then plays it from the file.
        assertTrue(chooseFromRow(urlRow, 11));
        TestSupport.settle();
        host.run();
        assertEquals(url, player().getCurrentItem().uri);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelIsOfferedWhileQueued() throws Exception {
        open();
        // Cancel (item 13) is not offered until a download is queued.
        assertNull(offered(urlRow, 13));
        // The download is queued directly, and the started services are cleared so the next one
        // started is the cancel.
        host.cache.get().downloadFile(url);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        screen.onContextItemSelected(offered(urlRow, 13));
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The cancel intent names the URL in EXTRA_FROM_URI.
        assertEquals("com.mivorio.dev405493.app925706.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void upReturnsHome() throws Exception {
        open();
        // Up starts HomeActivity and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stateSurvivesRotation() throws Exception {
        open();
        row(1).performClick();
        host.run();
        controller.recreate();
        // recreate() makes a new activity, so screen must be fetched again before it is read.
        screen = controller.get();
        host.run();
        assertEquals(assetTitles[1], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(row(1).isActivated());
        assertTrue(player().isPlaying());
        assertNotNull(list().getAdapter());
    }

    @Test
    public void reopeningLeavesThePlayingTrack() throws Exception {
        open();
        row(1).performClick();
        host.run();
        // Destroying the screen does not stop playback, and reopening it keeps asset 1 playing.
        controller.pause().stop().destroy();
        host.run();
        open();
        assertTrue(player().isPlaying());
        assertEquals(assets[1], player().getCurrentItem().uri);
    }

    @Test
    public void rotationDoesNotReplayTheLaunchTrack() throws Exception {
        // The AutoPlayTrack extra set to 1 makes the screen play asset 1 at launch.
        controller = Robolectric.buildActivity(type, new Intent(home, type).putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertEquals(assets[1], player().getCurrentItem().uri);
        // Playback is stopped through the service's stop action.
        controller.get().startService(new Intent(AudioService.ACTION_STOP, null, home, AudioService.class));
        host.run();
        // After recreation the player is still stopped, so the launch extra is not acted on a
        // second time.
        controller.recreate();
        host.run();
        assertTrue(player().isStopped());
    }
}
