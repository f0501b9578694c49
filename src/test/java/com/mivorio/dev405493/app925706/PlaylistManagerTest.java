/*
 * Tests for the playlist manager IntentServices, driven through their intents and checked through
 * the local broadcasts and static state they leave. Lists are written with
 * Playlist.PlaylistLoader, and their age is set by rewriting the timestamp in the JSON file. A
 * receiver registered for one manager's action prefix collects the broadcasts in order.
 * Audio491533_PlaylistManager keeps a current playlist and a status that the tests read after each
 * run. Expansion goes through a LocalMediaServer proxy that serves stubs/media. Cancelling, and
 * loading a list that AudioService asks for through a pending intent, are covered as well.
 */
package com.mivorio.dev405493.app925706;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name such as PLAYLIST_ID or FILENAME, and all the
     * managers share it.
     */
    private static final String EXTRA = "com.mivorio.dev405493.app925706.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Receivers registered by listen fill this in arrival order. Tests that loop over managers
     * clear it before each one, so last sees only that manager's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Only the expansion tests set this; tearDown stops it when it is set.
     */
    private LocalMediaServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Listens for the five broadcasts named prefix + "broadcast." + name. The default category is
     * added to the filter so that broadcasts carrying that category still match.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent last(String name) {
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // idled before the list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // The search runs from the end, so the newest broadcast with that name wins. It returns
        // null when none arrived, which makes the caller's getStringExtra throw and the test fail.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("broadcast." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private static void run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs onHandleIntent on the test thread, so the work and its broadcasts are
        // already queued when this returns.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /** Saves a list, then moves its timestamp by the given age. */
    private Playlist saveList(String filename, long age) throws Exception {
        Playlist playlist = AudioServiceTest.playlist(2);
        new Playlist.PlaylistLoader(playlist).save(app, filename);
        File file = app.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The age is subtracted from the saved timestamp. An age of 2 * DAY leaves the list two
        // days old; a negative age puts its timestamp in the future.
        json.put("timestamp", json.getLong("timestamp") - age);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return playlist;
    }

    /** Each manager, the intent that loads the file, and its action prefix. */
    private Object[][] managers(String filename) {
        // Each row holds the manager class at [0], its load intent at [1] and its action prefix at
        // [2].
        return new Object[][] {
            { Audio491525_PlaylistManager.class, Audio491525_PlaylistManager.createLoadIntent(app, filename), Audio491525_PlaylistManager.getActionPrefix() },
            { Audio491533_PlaylistManager.class, Audio491533_PlaylistManager.createLoadIntent(app, filename), Audio491533_PlaylistManager.getActionPrefix() },
            { Audio491559_PlaylistManager.class, Audio491559_PlaylistManager.createLoadIntent(app, filename), Audio491559_PlaylistManager.getActionPrefix() },
            { Audio491669_PlaylistManager.class, Audio491669_PlaylistManager.createLoadIntent(app, filename), Audio491669_PlaylistManager.getActionPrefix() },
            { Audio491684_PlaylistManager.class, Audio491684_PlaylistManager.createLoadIntent(app, filename), Audio491684_PlaylistManager.getActionPrefix() },
            { Audio491685_PlaylistManager.class, Audio491685_PlaylistManager.createLoadIntent(app, filename), Audio491685_PlaylistManager.getActionPrefix() },
            { Audio491687_PlaylistManager.class, Audio491687_PlaylistManager.createLoadIntent(app, filename), Audio491687_PlaylistManager.getActionPrefix() },
            { Audio491699_PlaylistManager.class, Audio491699_PlaylistManager.createLoadIntent(app, filename), Audio491699_PlaylistManager.getActionPrefix() },
        };
    }

    @Test
    public void everyManagerLoadsASavedList() throws Exception {
        Playlist playlist = saveList("saved.json", 0);
        for (Object[] manager : managers("saved.json")) {
            broadcasts.clear();
            // A receiver is registered for this manager's prefix each time round; the receivers
            // from earlier rounds stay registered.
            listen((String) manager[2]);
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> managerClass = (Class<? extends IntentService>) manager[0];
            run(managerClass, (Intent) manager[1]);
            Intent loaded = last("PLAYLIST_LOADED");
            // The class name is the failure message, so a failing assertion names the manager.
            assertEquals(managerClass.getName(), playlist.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        }
        // Only Audio491533_PlaylistManager's static current list and status are checked, after all
        // managers have run.
        assertTrue(Audio491533_PlaylistManager.getCurrentPlaylist().isSameAs(playlist));
        assertEquals(PlaylistStatus.FRESH, Audio491533_PlaylistManager.getStatus(app));
    }

    @Test
    public void everyManagerReportsAFileThatHoldsNoList() throws Exception {
        // The file exists but is not JSON, so the expected status is ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "not a list".getBytes(StandardCharsets.UTF_8));
        for (Object[] manager : managers("broken.json")) {
            broadcasts.clear();
            listen((String) manager[2]);
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> managerClass = (Class<? extends IntentService>) manager[0];
            run(managerClass, (Intent) manager[1]);
            assertEquals(managerClass.getName(), "ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void everyManagerHandsTheExpandedListToThePlayer() throws Exception {
        // The player holds the saved list; each manager loads it, then expands it from resources.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(saveList("saved.json", 0));
        for (Object[] manager : managers("saved.json")) {
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> managerClass = (Class<? extends IntentService>) manager[0];
            run(managerClass, (Intent) manager[1]);
            // Idling lets the load's main-thread results reach the player before the expand intent
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
            Intent expand = new Intent(manager[2] + "action.EXPAND", null, app, managerClass);
            // Every manager is given the Audio491525 resource arrays, so the size the player
            // should end with is the same each time: the length of the files array.
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio491525_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio491525_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio491525_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio491525_track_types);
            // An empty filename is passed and SAVE_AFTER_EXPANDING is not set.
            expand.putExtra(EXTRA + "FILENAME", "");
            run(managerClass, expand);
            shadowOf(Looper.getMainLooper()).idle();
            // The list handed to the player holds exactly one track per entry of the files array.
            assertEquals(managerClass.getName(), app.getResources().getStringArray(R.array.Audio491525_track_files).length,
                    player.getPlaylist().size());
        }
    }

    /**
     * Loads with Audio491533_PlaylistManager and a MAX_AGE_MILLISECS extra, then returns the
     * static status that the load left behind.
     */
    private PlaylistStatus load(String filename, long maxAge) {
        broadcasts.clear();
        Intent intent = Audio491533_PlaylistManager.createLoadIntent(app, filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        run(Audio491533_PlaylistManager.class, intent);
        return Audio491533_PlaylistManager.getStatus(app);
    }

    @Test
    public void loadChecksTheListsAge() throws Exception {
        listen(Audio491533_PlaylistManager.getActionPrefix());
        saveList("old.json", 2 * DAY);
        // A list saved two days ago, checked against one day, is STALE. Against a maximum age of 0
        // it counts as FRESH, and against three days it is FRESH too.
        assertEquals(PlaylistStatus.STALE, load("old.json", DAY));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.FRESH, load("old.json", 0));
        assertEquals(PlaylistStatus.FRESH, load("old.json", 3 * DAY));

        saveList("future.json", -DAY);
        // A timestamp a day in the future is STALE even with a three-day limit.
        assertEquals(PlaylistStatus.STALE, load("future.json", 3 * DAY));

        // A file that was never written gives NOT_FOUND, and the broadcast carries the same name.
        assertEquals(PlaylistStatus.NOT_FOUND, load("missing.json", 0));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    private Intent expandIntent() {
        // Expands from Audio491533's own resource arrays and asks for the result to be saved to
        // expanded.json.
        Intent intent = new Intent(Audio491533_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                app, Audio491533_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio491533_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio491533_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio491533_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio491533_track_types);
        intent.putExtra(EXTRA + "FILENAME", "expanded.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private static Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Audio491533/playlist_925706_405493_491533";
        // The tests expect this list to hold two assets, a stream and one feed entry.
        return expander.build();
    }

    @Test
    public void expandFetchesTheFeedAndSaves() throws Exception {
        // The server answers for stubs/media and acts as the proxy, so the feed request is served
        // locally.
        server = new LocalMediaServer(new File("stubs/media"));
        server.useAsProxy();
        listen(Audio491533_PlaylistManager.getActionPrefix());
        Audio491533_PlaylistManager.setCurrentPlaylist(seed());
        run(Audio491533_PlaylistManager.class, expandIntent());

        Playlist expanded = Audio491533_PlaylistManager.getCurrentPlaylist();
        // Two assets, the stream, then the feed's two episodes in its place.
        assertEquals(5, expanded.size());
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals("http://podcasts.example.com/episode2.wav", expanded.getUri(4));
        assertEquals(TrackType.URL, expanded.getItem(4).type);
        assertEquals(expanded.id, last("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After saving, the status is SAVED. Loading expanded.json within a day then gives FRESH,
        // which shows that the file was written; the loaded list must match the expanded one.
        assertEquals(PlaylistStatus.SAVED, Audio491533_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.FRESH, load("expanded.json", DAY));
        assertTrue(Audio491533_PlaylistManager.getCurrentPlaylist().isSameAs(expanded));
    }

    @Test
    public void unreadableFeedIsLeftOut() throws Exception {
        // No server answers: the feed is left out and the other tracks stay.
        server = new LocalMediaServer(new File("stubs/media"));
        // Stopping the server before it becomes the proxy makes every feed request fail.
        server.stop();
        server.useAsProxy();
        Audio491533_PlaylistManager.setCurrentPlaylist(seed());
        run(Audio491533_PlaylistManager.class, expandIntent());
        // The seed's four entries minus the unreadable feed leave 3.
        assertEquals(3, Audio491533_PlaylistManager.getCurrentPlaylist().size());

        // A list left empty is no expansion.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/feed", "Feed");
        // An expander whose only entry is a feed that cannot be read builds null instead of an
        // empty list.
        assertNull(expander.addTracks(new String[] { "http://podcasts.example.com/podcast.xml" },
                new String[] { "Feed" }, new String[] { "" }, new String[] { "podcast_feed" }).build());
    }

    @Test
    public void cancelStopsExpanding() {
        listen(Audio491533_PlaylistManager.getActionPrefix());
        Playlist before = seed();
        Audio491533_PlaylistManager.setCurrentPlaylist(before);
        // The service is built without running any intent, so CANCEL can reach onStartCommand
        // before the expand is handled on the test thread.
        Audio491533_PlaylistManager manager = Robolectric.buildService(Audio491533_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(Audio491533_PlaylistManager.getActionPrefix() + "action.CANCEL", null,
                app, Audio491533_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(expandIntent());

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio491533_PlaylistManager.getStatus(app));
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        // This is an identity check: a cancelled expansion must leave the very same current
        // playlist object in place.
        assertTrue(Audio491533_PlaylistManager.getCurrentPlaylist() == before);
    }

    @Test
    public void playRequestLoadsTheMissingList() throws Exception {
        // Every media source reports a 1000 ms duration and no preparation delay, so playback can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = saveList("Test_playlist.json", 0);
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 1);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
        // A freshly created AudioService has no list, so this pending intent around the manager's
        // load intent is its way to get the one with this id.
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 0,
                Audio491533_PlaylistManager.createLoadIntent(app, "Test_playlist.json"), 0));
        controller.withIntent(play).startCommand(0, 1);

        // The service asked the manager for the list; once loaded, the track plays.
        Intent load = shadowOf(app).getNextStartedService();
        run(Audio491533_PlaylistManager.class, load);
        // Idling delivers the load result to the service, which then plays track 1 of the loaded
        // list.
        shadowOf(Looper.getMainLooper()).idle();
        AudioService service = controller.get();
        assertTrue(service.getPlaylist().isSameAs(playlist));
        assertTrue(service.isPlaying());
        assertEquals(playlist.getUri(1), service.getCurrentItem().uri);
    }
}
