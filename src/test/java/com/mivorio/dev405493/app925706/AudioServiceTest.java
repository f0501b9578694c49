/*
 * Tests AudioService and Playlist directly, without a screen. setUp makes every media source one
 * second long, collects the service's local state and error broadcasts into two lists in arrival
 * order, creates the service and takes its instance from the binder. Tests build a list of URL
 * tracks with playlist(n) and hand it to the service. They then send actions through send(), which
 * delivers a start command and idles the main looper, so the lists and the service state are
 * current when the asserts read them. finishTrack() runs the clock past the one-second length to
 * trigger completion.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * playlist(n) takes its URIs from here, so n can be at most 3.
     */
    private static final String[] URIS = { "http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source decodes as one second of audio, unless a test registers a failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Error broadcasts add their message to errors; every other broadcast adds its
                // state to states.
                if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                    errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                } else {
                    states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                }
            }
        }, filter);
        Intent start = new Intent("com.mivorio.dev405493.app925706.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service instance is taken from the binder's serviceRef so tests can call it
        // directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    }

    /**
     * Builds a list of count URL tracks titled "Track 0", "Track 1", and so on, using each title
     * for both title arguments; its id "Test/playlist" gives the folder "Test", and HomeActivity
     * is the screen the notification opens.
     */
    static Playlist playlist(int count) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Test/playlist";
        expander.className = HomeActivity.class.getName();
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = URIS[i];
            titles[i] = "Track " + i;
            types[i] = "url";
        }
        return expander.addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        // The start command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishTrack() {
        // 1100 ms is past the 1000 ms length, so the current track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void playsTrackOfBoundList() {
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);

        // Playing from stopped broadcasts Preparing, then Playing.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        // The foreground notification reopens the list's own screen.
        Intent screen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), screen.getComponent().getClassName());
        // The reopen intent carries fromNotification set to true.
        assertTrue(screen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumeRestartAndStop() {
        service.setPlaylist(playlist(2));
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());

        // Playing the paused track resumes it; after setAutoPlay(false) it starts again.
        states.clear();
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Playing"), states);
        send(service.getPauseAction(), 0);
        states.clear();
        service.setAutoPlay(false);
        send(service.getPlayAction(), 0);
        assertEquals(List.of("Preparing", "Playing"), states);

        send(service.getStopAction(), 0);
        assertTrue(service.isStopped());
        // After stop the position is -1 and the now-playing text is the no-track string.
        assertEquals(-1, service.getPosition());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals(URIS[1], service.getCurrentItem().uri);

        // The end of the list stops a manual next unless all tracks repeat.
        send(service.getNextAction(), 0);
        // A manual next on the last track leaves track 1 current.
        assertEquals(URIS[1], service.getCurrentItem().uri);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        // With ALL_TRACKS, next wraps from 1 to 0 and previous wraps from 0 back to 1.
        assertEquals(URIS[0], service.getCurrentItem().uri);
        send(service.getPreviousAction(), 0);
        assertEquals(URIS[1], service.getCurrentItem().uri);
    }

    @Test
    public void completionFollowsRepeatMode() {
        Playlist playlist = playlist(2);
        service.setPlaylist(playlist);
        // ONE_TRACK replays track 1 when it completes; ALL_TRACKS then wraps 1 to 0; OFF moves 0
        // to 1 and stops at the end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 1);
        finishTrack();
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        finishTrack();
        assertEquals(URIS[0], service.getCurrentItem().uri);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        finishTrack();
        assertEquals(URIS[1], service.getCurrentItem().uri);
        finishTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffledListPlaysEveryTrackOnce() {
        Playlist playlist = playlist(3);
        // The current index is set before shuffling, and the shuffled order must still start at
        // it.
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // next() returns false once the list is exhausted, so the loop collects the whole shuffled
        // order: three distinct indexes starting at 1.
        while (playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(1, (int) played.get(0));
        assertEquals(3, played.size());
        assertTrue(played.containsAll(List.of(0, 1, 2)));
    }

    @Test
    public void unpreparableTrackSendsError() {
        // URI 0 fails to prepare with an IOException; the service sends one error naming "Track 0"
        // and stops.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("no decoder"));
        service.setPlaylist(playlist(2));
        send(service.getPlayAction(), 0);

        assertEquals(List.of(app.getString(R.string.unable_to_play_track, "Track 0")), errors);
        assertTrue(service.isStopped());
    }

    @Test
    public void jsonRoundTripKeepsItemsModesAndTimestamp() throws Exception {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        // The saved timestamp must fall between this reading and the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        Playlist loaded = loader.getPlaylist(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSameAs(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        // The loaded folder is the part of the id before the slash.
        assertEquals("Test", loaded.folder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void indexRules() {
        Playlist playlist = playlist(2);
        // Out-of-range indexes give null, and the current index is -1 until one is set.
        assertEquals(null, playlist.getItem(2));
        assertEquals(null, playlist.getItem(-1));
        assertFalse(playlist.isValidIndex(-1));
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals(1, playlist.indexOfUri(URIS[1]));
        assertFalse(playlist.isSameAs(null));
        // A separately built but equal list is not matches() yet is isSameAs().
        assertFalse(playlist.matches(playlist(2)));
        assertTrue(playlist.isSameAs(playlist(2)));
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
        assertFalse(AudioItem.empty().matches(playlist.getItem(0)));
        // Only a list with a podcast feed at a URL is expanded by its manager.
        assertTrue(Playlist.isExpandable(app, R.array.Audio491533_track_types, R.array.Audio491533_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio491525_track_types, R.array.Audio491525_track_files));
    }
}
