/*
 * Ends track-info loading and shows the info dialog for one item. It leaves the same fields as the
 * track-info callback's null branch, but resets the scroll before filling them rather than after.
 * Fields are set before updateTrackInfoViews, and showingTrackInfo before showDialog.
 */
package com.mivorio.dev405493.app925706;

/**
 * Used when no track info is available: every track field is reset to empty and only the item's
 * title and description are shown.
 */
final class Audio491699_TrackInfoShowRunnable
		implements Runnable {
	final Audio491699 activity;
	final AudioItem item;

	Audio491699_TrackInfoShowRunnable(Audio491699 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio491699.DIALOG_GETTING_TRACK_INFO);
		Audio491699.stopTrackInfoLoading(activity);
		Audio491699.resetTrackInfoScroll(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio491699.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio491699.DIALOG_SHOW_TRACK_INFO);
	}
}
