package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio491533Test {

    private LocalMediaServer server;
    private TestSupport.ServiceHost host;
    private ActivityController<Audio491533> controller;
    private Audio491533 screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalMediaServer(new File("stubs/media"));
        server.useAsProxy();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new TestSupport.ServiceHost();
        Activity home = TestSupport.startApp();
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

    @Test
    public void listShowsTheExpandedTracks() {
        RecyclerView list = list();
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Placeholder track 1", ((TextView) list.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((AudioListAdapter) list.getAdapter()).getItem(4).title);
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        list().getChildAt(1).performClick();
        host.run();
        AudioService service = host.audio.get();
        assertTrue(service.isPlaying());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertTrue(list().getChildAt(1).isActivated());
    }
}
