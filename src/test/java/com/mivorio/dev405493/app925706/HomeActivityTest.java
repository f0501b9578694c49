/*
 * Robolectric tests of the launcher screen. They check that its list shows one row per title from
 * the string array plus a last row for email, and that tapping that row starts a mailto send
 * intent built from string resources. Email29823 adds the new-task flag only when it runs from a
 * non-activity context. The toolbar takes its colour from a palette of the header image, and the
 * recycler drops its adapter once detached. Every test starts the app afresh through
 * TestSupport.startApp, which also lets the image and palette work finish.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode draws and decodes with real pixels, which the palette colour test needs.
 * The 1200dp height leaves room for every entry to be laid out, which the child counts and indices
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class HomeActivityTest {

    @Test
    public void launcherListsScreensAndEmailEntry() throws Exception {
        Activity home = TestSupport.startApp();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        // A RecyclerView has children only for rows it has laid out. With four titles, for
        // example, five children are expected: the titles first, then the email row.
        assertEquals(titles.length + 1, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(home.getString(R.string.home_send_email),
                ((TextView) list.getChildAt(titles.length)).getText().toString());
    }

    @Test
    public void emailEntrySendsConfiguredMail() throws Exception {
        Activity home = TestSupport.startApp();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        // The email entry is always the last child, so its index is the count minus one.
        list.getChildAt(list.getChildCount() - 1).performClick();

        // The shadow records the intent the click started instead of launching anything, and this
        // takes the oldest one not yet read.
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(home.getString(R.string.Email29823_address), mail.getData().getSchemeSpecificPart());
        assertEquals(home.getString(R.string.Email29823_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(home.getString(R.string.Email29823_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(home.getString(R.string.Email29823_text), mail.getStringExtra(Intent.EXTRA_TEXT));
        // Started from an activity, the mail intent must not carry the new-task flag.
        assertEquals(0, mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void emailFromApplicationContextStartsNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        // An application context is not an activity, so starting an activity from it needs the
        // new-task flag, which the mask check below expects.
        new Email29823().runIntent(app);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, mail.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void headerImageSwatchColoursToolbar() throws Exception {
        Activity home = TestSupport.startApp();
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        int color = ((ColorDrawable) toolbar.getBackground()).getColor();
        // The placeholder header is mostly #263238; the palette quantizes it slightly.
        assertTrue(Math.abs(Color.red(color) - 0x26) <= 8);
        assertTrue(Math.abs(Color.green(color) - 0x32) <= 8);
        assertTrue(Math.abs(Color.blue(color) - 0x38) <= 8);
    }

    @Test
    public void recyclerDropsAdapterWhenDetached() throws Exception {
        Activity home = TestSupport.startApp();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler);
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
