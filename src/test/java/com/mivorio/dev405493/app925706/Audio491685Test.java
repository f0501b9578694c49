/*
 * Checks that the Audio491685 screen's track info dialog shows the genre under the year heading
 * and the track address as its description.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen whose track info shows the genre and the address.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class Audio491685Test extends ScreenTestBase {

    @Test
    public void trackInfoShowsGenreAndAddress() throws Exception {
        String url = "http://files.example.com/episode2.wav";
        // Registers the genre for the URL with an empty header map, the same key UrlInfoTask
        // builds, so the shadow retriever returns it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Brass");
        open(7, Audio491685.class);
        // Opens screen 7, picks choice 6 on row 2 to ask for track info, then settles so the
        // background lookup delivers.
        chooseFromRow(2, 6);
        TestSupport.settle();

        Dialog info = ShadowDialog.getLatestDialog();
        // The year views are reused: their heading reads the genre label and their text holds the
        // genre.
        assertEquals(screen.getString(R.string.track_info_genre), ((TextView) info.findViewById(R.id.year_heading)).getText().toString());
        assertEquals("Brass", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals(url, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
