/*
 * Fills the activity's track info dialog once lookup ends: title and description come from the
 * item, and artist, album and year come from the TrackInfo. Those three are blanked when it is
 * null. The progress dialog is closed and loading stopped first; fields are refreshed and
 * scrolling reset before the dialog opens.
 */
package com.mivorio.dev405493.app925706;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio491669 activity;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio491669 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio491669.DIALOG_GETTING_TRACK_INFO);
		Audio491669.stopTrackInfoLoading(activity);
		
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description; 
		Audio491669.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		Audio491669.resetTrackInfoScroll(activity);
		activity.showDialog(Audio491669.DIALOG_TRACK_INFO);
	}
}
