/*
 * Reads the podcast playback type from the app's default shared preferences, where it is stored by
 * constant name under the key "playback_type".
 */
package com.mivorio.dev405493.app925706;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's podcast settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The chosen playback type; STREAM until one is chosen. */
    public static PlaybackType getPlaybackType(Context context) {
        // The default applies only when the key is absent; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        return PlaybackType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_type", PlaybackType.STREAM.name()));
    }
}
