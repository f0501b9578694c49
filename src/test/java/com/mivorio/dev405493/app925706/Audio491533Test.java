/*
 * Drives the Audio491533 screen through ScreenTestBase helpers and Robolectric shadows. The tests
 * check the expanded list's rows, that refresh starts an expand service and replaces the playlist,
 * that a stored LOADING status stops the list being built, that autoplay leaves a paused track
 * alone, and the share text built from a saved track's tags.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules of the screen whose list holds a podcast feed: it is expanded by its manager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class Audio491533Test extends ScreenTestBase {

    @Test
    public void listShowsTheExpandedTracks() throws Exception {
        open(0, Audio491533.class);
        // The expanded list has five rows; rows 0, 2 and 4 are checked by title or description.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Placeholder track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream", ((TextView) row(2).findViewById(R.id.row_description)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open(0, Audio491533.class);
        Playlist before = player().getPlaylist();
        // Refresh should start a service whose action ends in action.EXPAND; peek leaves it queued
        // for host.run.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(expand.getAction().endsWith("action.EXPAND"));
        host.run();
        // After the expansion runs, the manager's stored status ends at SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio491533_PlaylistManager.getStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
        // Identity comparison: refresh must yield a new playlist object, not reuse the old one.
        assertFalse(Audio491533_PlaylistManager.getCurrentPlaylist() == before);
    }

    @Test
    public void listIsNotRebuiltWhileTheManagerLoads() throws Exception {
        // Stores the status by constant name, as the managers do, so the screen opens as if a load
        // were in progress.
        home.getSharedPreferences("com.mivorio.dev405493.app925706.Audio491533.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        screen = TestSupport.openFromHome(home, 0, Audio491533.class).get();
        // With no adapter the list was not built from the playlist while loading.
        assertNull(list().getAdapter());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        // The screen must not start another manager service while one is loading.
        assertFalse(started.getAction().contains("PlaylistManager"));
    }

    @Test
    public void autoplayLeavesAPausedTrackOfThisList() throws Exception {
        open(0, Audio491533.class);
        // Plays row 1, whose track is track2.wav, then pauses it and destroys the screen.
        row(1).performClick();
        host.run();
        click(R.id.pause);
        controller.pause().stop().destroy();
        host.run();

        // Asks to autoplay track 0; the paused track of this list must stay current and paused
        // instead.
        Intent again = new Intent(home, Audio491533.class).putExtra("AutoPlayTrack", 0);
        screen = Robolectric.buildActivity(Audio491533.class, again).setup().get();
        host.run();
        assertTrue(player().isPaused());
        assertEquals("track2.wav", player().getCurrentItem().uri);
    }

    @Test
    public void nowPlayingTextNamesArtistYearAndAlbum() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(home);
        // This id and the file name below are what the screen reads at open, so the saved playlist
        // replaces its usual one.
        expander.id = "Audio491533/playlist_925706_405493_491533";
        // The parallel arrays give uri, title, description and type per track; "url" is parsed by
        // TrackType.fromName.
        Playlist saved = expander.addTracks(new String[] { "http://example.com/song.wav" }, new String[] { "Song" },
                new String[] { "" }, new String[] { "url" }).build();
        saved.getItem(0).artist = "Band";
        saved.getItem(0).year = "2020";
        saved.getItem(0).album = "Live";
        new Playlist.PlaylistLoader(saved).save(home, "Audio491533_playlist.json");
        open(0, Audio491533.class);

        // Row 0's choice 4 shares the track; the text puts artist, year and album in brackets,
        // then the URI.
        chooseFromRow(0, 4);
        assertEquals("Listening to Song (Band, 2020, Live) http://example.com/song.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
