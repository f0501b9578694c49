/*
 * Shows the track info dialog for an item from its own title and description. It closes the
 * progress dialog, stops info loading, resets scrolling and blanks the artist, album, year and
 * Shoutcast fields. Then it refreshes the fields and opens the dialog.
 */
package com.mivorio.dev405493.app925706;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio491669 activity;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio491669 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio491669.DIALOG_GETTING_TRACK_INFO);
		Audio491669.stopTrackInfoLoading(activity);
		Audio491669.resetTrackInfoScroll(activity);
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = ""; 
		activity.trackInfoAlbum = ""; 
		activity.trackInfoYear = ""; 
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description; 
		Audio491669.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		activity.showDialog(Audio491669.DIALOG_TRACK_INFO);
	}
}
