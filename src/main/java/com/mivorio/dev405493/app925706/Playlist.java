/*
 * Holds a copied list of tracks, a current index and a separate play order of indexes. shuffle
 * permutes that order, and next and previous walk it according to the shuffle and repeat modes.
 * PlaylistExpander gathers tracks from resource arrays or fetched RSS feeds, and build turns them
 * into a Playlist, setting the current index before shuffling. PlaylistLoader writes a Playlist to
 * a JSON file in the app's files dir and later reads it back with its modes, order and current
 * index. Both helpers keep volatile state fields, so another thread can watch or cancel them.
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order and the shuffle and repeat modes.
 * Positions are indexes into the list as shown; the play order only decides what comes next.
 */
public class Playlist {

    /**
     * In SEQUENTIAL, next and previous step through list indexes directly; in SHUFFLE they step
     * through the order list.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only holds the track when next is called with TRACK_COMPLETED; a MANUAL next and
     * previous still move.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked, or the current track finished. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** "folder/name": the folder part is where the list's asset tracks are. */
    String id;
    /** The asset folder of the list's asset tracks, or "" for the assets' root. */
    String folder;
    /** The screen that shows the list. */
    String className;
    /** The list's own title and metadata, which expanding carries over. */
    String name;
    String description;
    String author;
    String imageUrl;
    String link;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * Copied in the constructor, so later changes to the caller's list do not show here. No method
     * of this class adds or removes tracks.
     */
    private final List<AudioItem> items;
    /** The play order while shuffled, as list indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * setCurrentIndex keeps this at -1 or a valid index by turning any out-of-range value into -1.
     */
    int currentIndex = -1;

    Playlist(String id, String className, List<AudioItem> items) {
        this.id = id;
        this.items = new ArrayList<>(items);
        // Example: id "Rock/Best" gives folder "Rock". "Rock" (no slash), "/Best" (slash at 0) and
        // a null id all give "".
        int slash = (id != null) ? id.indexOf('/') : -1;
        folder = (slash > 0) ? id.substring(0, slash) : "";
        // A screen's list is named after the screen, so a list a manager expanded, which was not
        // told its screen, still finds it.
        this.className = (className != null || folder.isEmpty()) ? className
                : Playlist.class.getPackage().getName() + "." + folder;
        // Starts as the identity order, e.g. [0, 1, 2] for three tracks. shuffle or a loaded file
        // may replace it.
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * Whether the screen's list holds a podcast feed, which the playlist manager expands into its
     * episodes, instead of being built straight from the arrays.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Stops at the shorter array. A feed entry only counts when its file is an http or https
        // URL.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.fromName(types[i]) == TrackType.PODCAST_FEED && URLUtil.isNetworkUrl(files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the other object is a list with the same id and the same tracks. False for null.
     */
    public boolean isSameAs(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist list = (Playlist) other;
        // Null-safe: two null ids count as equal.
        if (id == null ? list.id != null : !id.equals(list.id)) {
            return false;
        }
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared pairwise by position with AudioItem.matches, so the same tracks
            // in a different order are not the same list.
            if (!items.get(i).matches(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the other object is this very list.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Whether the other list holds the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        // The order list is compared even in SEQUENTIAL mode, where it does not affect playback.
        return other == this || (isSameAs(other) && order.equals(other.order));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns the track at the index, or null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Returns null both for an out-of-range index and when no track is current.
        return (item != null) ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with three tracks, setCurrentIndex(5) and setCurrentIndex(-7) both leave -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate tracks, the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, because equals(null) is false.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reorders the play order at random. The current track comes first, so the shuffled order
     * goes on from it.
     */
    public void shuffle() {
        // Integer.valueOf makes remove delete by value; remove(int) would delete by position.
        // Example: shuffled [2, 0, 1] with current 0 becomes [0, 2, 1].
        Collections.shuffle(order);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The current track's place in the play order that the shuffle mode selects. */
    private int playPosition() {
        // With no current track this returns -1 in both modes, since order.indexOf(-1) is -1, so
        // next starts at play position 0.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
    }

    private int trackAt(int playPosition) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(playPosition) : playPosition;
    }

    /**
     * Moves to the next track in play order. A finished track is repeated in ONE_TRACK mode, and
     * the end of the list wraps around in ALL_TRACKS mode.
     * @return false when there is no next track; the current track then stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A finished track in ONE_TRACK mode replays: the index stays and true tells the caller to
        // play it again.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Example: three tracks, SEQUENTIAL, current 2. Position 3 is past the end, so OFF and
        // ONE_TRACK return false and ALL_TRACKS wraps to 0.
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. The first track wraps around to the last in
     * ALL_TRACKS mode, and stays otherwise.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            // With no current track, position 0 is chosen even in ALL_TRACKS mode. Example:
            // current -1 gives 0; current 0 of three tracks gives 2 in ALL_TRACKS and stays 0
            // otherwise.
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? items.size() - 1 : 0;
        }
        currentIndex = trackAt(position);
    }

    /**
     * Builds a playlist. The screens seed one from their resource arrays with an id, modes and the
     * screen's class; the playlist managers expand one from a template, replacing each podcast
     * feed with its episodes.
     */
    static class PlaylistExpander {

        /**
         * PENDING until the first addTracks, RUNNING from then on, and DONE once build runs.
         */
        private enum State { PENDING, RUNNING, DONE }

        String id;
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        int currentIndex = -1;
        String className;
        String name;
        String description;
        String author;
        String imageUrl;
        String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * Volatile so that cancel from another thread is seen by the loops in addTracks and
         * readEpisodes.
         */
        private volatile boolean cancelled;
        /** Whether tracks were given, so that a list left empty is a failed expansion. */
        private boolean tracksGiven;

        /**
         * Leaves id, name and all metadata null; the context is not kept.
         */
        PlaylistExpander(Context context) {
        }

        /**
         * Expands from a template list: the result keeps the template's id and title.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Stops the expansion; may be called from another thread. */
        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * Adds the tracks of the four resource arrays.
         */
        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(trackTypesRes));
        }

        /**
         * Adds one track for each file, with the title, description and type at its index. A
         * podcast feed is fetched and adds its episodes instead.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The state stays RUNNING across further addTracks calls until build sets it to DONE.
            state = State.RUNNING;
            // Cancellation is checked before each file; tracks already added are kept.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // Set as soon as one file is looked at, so an empty files array leaves it false
                // and build then returns an empty list instead of null.
                tracksGiven = true;
                // titles, descriptions and trackTypes must be at least as long as files. A feed
                // entry only reads its type.
                TrackType type = TrackType.fromName(trackTypes[i]);
                if (type == TrackType.PODCAST_FEED) {
                    // Runs the network request on the calling thread and can block for up to two
                    // 15-second timeouts per feed.
                    items.addAll(readEpisodes(files[i]));
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * Returns one track for each item of the RSS feed that has an enclosure: its title,
         * description and URL. A feed that cannot be read gives none.
         */
        private List<AudioItem> readEpisodes(String feedUrl) {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200, redirects included, gives no episodes.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return episodes;
                }
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser detect it from the document.
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = "";
                    String description = "";
                    String enclosure = null;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        // A cancel drops every episode read so far, not only the rest of the feed.
                        if (cancelled) {
                            return new ArrayList<>();
                        }
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            // Fields are reset at each item start, so a title or enclosure from an
                            // earlier item never carries over. Channel-level titles are ignored
                            // because inItem is still false there.
                            if ("item".equals(tag)) {
                                inItem = true;
                                title = "";
                                description = "";
                                enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                // nextText moves the parser to the title's END_TAG, and the loop's
                                // next() continues from there.
                                title = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                description = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                // Reads the url attribute without a namespace; if the attribute is
                                // absent this stays null and the item is skipped.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            if (enclosure != null) {
                                episodes.add(new AudioItem(enclosure, title, description, TrackType.URL));
                            }
                        }
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A read or parse error discards the episodes gathered before it, so a feed gives
                // all its episodes or none.
                episodes.clear();
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns for a bad status and for a
                    // cancel.
                    connection.disconnect();
                }
            }
            return episodes;
        }

        /**
         * Returns the list, or null when tracks were given and all of them were left out.
         */
        Playlist build() {
            // DONE is set even when null is returned.
            state = State.DONE;
            if (tracksGiven && items.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist(id, className, items);
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The index is set before shuffle so that shuffle moves the current track to the front
            // of the play order. The reverse order would leave it at a random place.
            playlist.setCurrentIndex(currentIndex);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's files dir. The file keeps
     * the time it was saved as its timestamp.
     */
    static class PlaylistLoader {

        /**
         * FAILED means the text was read but is not a usable playlist; CANCELLED is only ever set
         * from outside.
         */
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        long timestamp;

        private final Playlist playlist;
        /**
         * Set by load and read by getPlaylist, so getPlaylist needs a prior load that reached
         * DONE.
         */
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Whether the file was read but holds no playlist. */
        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            // getFileStreamPath points at the same file that openFileOutput writes in save.
            try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Once the state turns CANCELLED, reading stops, and the partial text is thrown
                // away below.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8 to match the bytes save writes.
                text = bytes.toString(StandardCharsets.UTF_8.name());
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text);
                // A file without a timestamp, or with text that is not JSON, counts as FAILED.
                timestamp = json.getLong("timestamp");
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the playlist of the file that load read, or null when it holds none.
         */
        Playlist getPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), TrackType.valueOf(track.getString("type")));
                    // optString returns "" when the key is absent. save leaves out null fields, so
                    // a null artist, album or year comes back as "".
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // A missing className stays null here and lets the constructor derive it from the
                // id's folder.
                Playlist loaded = new Playlist(json.getString("id"), json.optString("className", null), items);
                loaded.name = json.optString("name", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.link = json.optString("link", null);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // A saved order of the wrong length is ignored, and the constructor's identity
                // order stays.
                if (order.length() == items.size()) {
                    loaded.order.clear();
                    for (int i = 0; i < order.length(); i++) {
                        loaded.order.add(order.getInt(i));
                    }
                }
                // An out-of-range saved index becomes -1.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                JSONObject file = new JSONObject();
                // The time is kept in the field as well, so the caller can read it after saving.
                timestamp = System.currentTimeMillis();
                file.put("timestamp", timestamp);
                // put with a null value removes the key, so null fields are absent from the file,
                // and load's optString(key, null) turns them back into null.
                file.put("id", playlist.id);
                file.put("className", playlist.className);
                file.put("name", playlist.name);
                file.put("description", playlist.description);
                file.put("author", playlist.author);
                file.put("imageUrl", playlist.imageUrl);
                file.put("link", playlist.link);
                file.put("shuffleMode", playlist.shuffleMode.name());
                file.put("repeatMode", playlist.repeatMode.name());
                file.put("currentIndex", playlist.currentIndex);
                // Saved as list indexes, even in SEQUENTIAL mode, so a later shuffle state is
                // kept.
                file.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("type", item.type.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                file.put("items", tracks);
                text = file.toString();
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type for build and write
                // failures.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file with the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // DONE is set only after the write completes; an exception skips it.
            state = LoaderState.DONE;
        }
    }
}
