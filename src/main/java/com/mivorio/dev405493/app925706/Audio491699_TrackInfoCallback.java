/*
 * Receives track info for one audio item and opens the info dialog. It closes the progress dialog,
 * stops loading, fills the activity's track-info fields from the item and the info, then refreshes
 * the views and opens the info dialog. The fields must be set before updateTrackInfoViews, or the
 * views would show stale values.
 */
package com.mivorio.dev405493.app925706;

final class Audio491699_TrackInfoCallback
		implements TrackInfoCallback {
	final Audio491699 activity;
	final AudioItem item;

	Audio491699_TrackInfoCallback(Audio491699 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio491699.DIALOG_GETTING_TRACK_INFO);
		Audio491699.stopTrackInfoLoading(activity);
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year are cleared to empty strings so no earlier
		// item's values remain. Title and description always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on both branches, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio491699.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio491699.resetTrackInfoScroll(activity);
		activity.showDialog(Audio491699.DIALOG_SHOW_TRACK_INFO);
	}
}
