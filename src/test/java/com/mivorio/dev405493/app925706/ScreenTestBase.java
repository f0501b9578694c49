/*
 * Base for screen tests. setUp starts a LocalMediaServer proxy and gives every media source a
 * 10000 ms duration. It creates the ServiceHost before the app starts, so the broadcast manager
 * the host resets is the one the home screen then uses. open must run before list, row, click,
 * offered or chooseFromRow, because they all act on screen. Each step that can start services is
 * followed by host.run, so those services have done their work before the test checks anything.
 */
package com.mivorio.dev405493.app925706;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens an audio screen from the home screen, with the local media server and the app's
 * services running, and works its rows and menus as a user does.
 */
abstract class ScreenTestBase {

    LocalMediaServer server;
    TestSupport.ServiceHost host;
    Activity home;
    /**
     * controller and screen are set only by open.
     */
    ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;

    @Before
    public void setUp() throws Exception {
        server = new LocalMediaServer(new File("stubs/media"));
        server.useAsProxy();
        // Every track reports 10000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new TestSupport.ServiceHost();
        home = TestSupport.startApp();
    }

    @After
    public void tearDown() {
        host.stop();
        server.stop();
    }

    void open(int entry, Class<? extends MivorioActivity> screenClass) throws Exception {
        controller = TestSupport.openFromHome(home, entry, screenClass);
        screen = controller.get();
        // Runs the services the new screen started or bound while it was being created.
        host.run();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    View row(int index) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // index must be a row on screen.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    AudioService player() {
        return host.audio.get();
    }

    /** The context menu item of the group that a long press on the row offers, or null. */
    MenuItem offered(int index, int group) {
        // createContextMenu fills this menu as a long press would, without showing it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Only the first item of the group is returned.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses the row and chooses its context menu item of the group. */
    boolean chooseFromRow(int index, int group) throws Exception {
        MenuItem item = offered(index, group);
        if (item == null) {
            return false;
        }
        // The screen handles the item as a real menu choice would, then host.run runs whatever
        // services that started.
        screen.onContextItemSelected(item);
        host.run();
        return true;
    }
}
