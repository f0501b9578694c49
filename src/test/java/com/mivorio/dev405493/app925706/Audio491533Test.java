package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class Audio491533Test {

    private LocalMediaServer server;
    private TestSupport.ServiceHost host;
    private Activity home;
    private ActivityController<Audio491533> controller;
    private Audio491533 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalMediaServer(new File("stubs/media"));
        server.useAsProxy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new TestSupport.ServiceHost();
        home = TestSupport.startApp();
    }

    private void open() throws Exception {
        controller = TestSupport.openFromHome(home, 0, Audio491533.class);
        screen = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    /** Long-presses a row and chooses its context menu item of the group. */
    private boolean chooseFromRow(int index, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    private AudioService player() {
        return host.audio.get();
    }

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        open();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Placeholder track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        open();
        row(1).performClick();
        host.run();
        assertTrue(player().isPlaying());
        assertEquals("track2.wav", player().getCurrentItem().uri);
        assertTrue(row(1).isActivated());
        assertEquals("Placeholder track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The player's notification reopens this screen.
        Intent reopen = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio491533.class.getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void playerButtonsAndSeek() throws Exception {
        open();
        row(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("track2.wav", player().getCurrentItem().uri);
        click(R.id.prev);
        assertEquals("track1.wav", player().getCurrentItem().uri);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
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
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // A new screen starts with the modes chosen here.
        controller.pause().stop().destroy();
        host.run();
        open();
        Playlist playlist = ((AudioListAdapter) list().getAdapter()).getItem(0) != null ? player().getPlaylist() : null;
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
    }

    @Test
    public void timeBlinksWhilePaused() throws Exception {
        open();
        row(0).performClick();
        host.run();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int first = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(first != time.getVisibility());

        click(R.id.play);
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
        assertEquals("Listening to Placeholder track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        chooseFromRow(3, 4);
        share = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 http://podcasts.example.com/episode1.wav", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndStreamStats() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio491533/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        asset.close();
        open();

        chooseFromRow(0, 6);
        TestSupport.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        info.dismiss();

        // Robolectric's showDialog prepares only a new dialog; Android prepares it on every show.
        screen.removeDialog(2);
        chooseFromRow(2, 6);
        TestSupport.settle();
        info = ShadowDialog.getLatestDialog();
        String stats = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("stream"));
    }

    @Test
    public void alarmSoundAsksForPermissionsThenIsSet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        chooseFromRow(0, 3);
        // First the screen asks to change system settings, and opens the system's page for it.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        // The user allows it there, then the storage permission is asked for and granted.
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();

        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM);
        try (InputStream sound = screen.getContentResolver().openInputStream(alarm)) {
            assertEquals(new File("src/main/assets/Audio491533/track1.wav").length(), sound.readAllBytes().length);
        }
    }

    private boolean offered(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadPlayCancelAndDelete() throws Exception {
        open();
        AudioCacheService cache = host.cache.get();
        String episode = "http://podcasts.example.com/episode1.wav";
        assertFalse(offered(0, 12));
        assertTrue(chooseFromRow(3, 12));
        assertTrue(cache.isInCache(episode));
        assertTrue(new File(cache.getCachePath(episode)).exists());

        // A downloaded track plays from its file.
        assertTrue(chooseFromRow(3, 15));
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
        assertTrue(chooseFromRow(3, 16));
        assertTrue(player().isPaused());
        assertTrue(chooseFromRow(3, 18));
        assertEquals(0, player().getPosition());
        assertTrue(chooseFromRow(3, 17));
        assertTrue(player().isStopped());

        assertTrue(chooseFromRow(3, 19));
        TestSupport.settle();
        assertFalse(cache.isInCache(episode));
        assertFalse(offered(3, 19));

        // Download and play: the track plays once it is in the cache.
        assertTrue(chooseFromRow(4, 11));
        TestSupport.settle();
        host.run();
        assertEquals("http://podcasts.example.com/episode2.wav", player().getCurrentItem().uri);
        assertTrue(player().isPlaying());
        assertFalse(player().isStreaming());
    }

    @Test
    public void cancelIsOfferedWhileQueued() throws Exception {
        open();
        String episode = "http://podcasts.example.com/episode1.wav";
        assertFalse(offered(3, 13));
        host.cache.get().downloadFile(episode);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        assertTrue(offered(3, 13));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(3).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 13) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev405493.app925706.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(episode, cancel.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open();
        Playlist before = player().getPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        host.run();
        assertEquals(PlaylistStatus.SAVED, Audio491533_PlaylistManager.getStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        assertFalse(Audio491533_PlaylistManager.getCurrentPlaylist() == before);
    }

    @Test
    public void upReturnsHome() throws Exception {
        open();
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
        screen = controller.get();
        host.run();
        assertEquals("Placeholder track 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(row(1).isActivated());
        assertTrue(player().isPlaying());
    }

    @Test
    public void listIsNotRebuiltWhileTheManagerLoads() throws Exception {
        home.getSharedPreferences("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller = TestSupport.openFromHome(home, 0, Audio491533.class);
        screen = controller.get();
        assertNull(list().getAdapter());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertFalse(started.getAction().contains("PlaylistManager"));
    }

    @Test
    public void autoplayLeavesAPausedTrackOfThisList() throws Exception {
        open();
        row(1).performClick();
        host.run();
        click(R.id.pause);
        controller.pause().stop().destroy();
        host.run();

        Intent again = new Intent(home, Audio491533.class).putExtra("AutoPlayTrack", 0);
        screen = org.robolectric.Robolectric.buildActivity(Audio491533.class, again).setup().get();
        host.run();
        assertTrue(player().isPaused());
        assertEquals("track2.wav", player().getCurrentItem().uri);
    }

    @Test
    public void nowPlayingTextNamesArtistYearAndAlbum() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(home);
        expander.id = "Audio491533/playlist_925706_405493_491533";
        Playlist saved = expander.addTracks(new String[] { "http://example.com/song.wav" }, new String[] { "Song" },
                new String[] { "" }, new String[] { "url" }).build();
        saved.getItem(0).artist = "Band";
        saved.getItem(0).year = "2020";
        saved.getItem(0).album = "Live";
        new Playlist.PlaylistLoader(saved).save(home, "Audio491533_playlist.json");
        open();

        chooseFromRow(0, 4);
        assertEquals("Listening to Song (Band, 2020, Live) http://example.com/song.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
