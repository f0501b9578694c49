/*
 * Holds one track's URI, title, description and type, plus artist, album and year that can be set
 * after construction. It travels between components as a Parcelable. Identity is the URI together
 * with the type, so two items with different titles still match, and an item with an empty URI
 * matches nothing. The type decides the source: ASSET items are opened from the app's assets, URL
 * items can be cached, and every other type also counts as remote.
 */
package com.mivorio.dev405493.app925706;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * One shared instance; its empty URI makes matches() false for it, so it never stands for a
     * real track.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * An item that matches no track of any list.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Whether both are the same track; either may be null.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        // With null first the result is false without calling matches; areSame(null, null) is
        // false too.
        return first != null && first.matches(second);
    }

    /**
     * Whether the other item is the same track: the same URI and type.
     */
    public boolean matches(AudioItem other) {
        // A null or empty URI never matches, not even the same item compared with itself.
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the track is a file that the cache can download.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /**
     * Whether the track is played from a URL.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its enum name. createFromParcel reads the strings back in this same
        // order, so the two methods must change together.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws for a type name the enum no longer has.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
