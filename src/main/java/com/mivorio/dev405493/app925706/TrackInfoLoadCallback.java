/*
 * Fills the activity's track-info fields from a looked-up TrackInfo plus the item's own title and
 * description, then replaces the progress dialog with the track-info dialog.
 */
package com.mivorio.dev405493.app925706;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio491687 audio;
	
	TrackInfoLoadCallback(Audio491687 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {		
		// The progress dialog is removed before the fields are filled and the track info dialog is
		// shown.
		audio.removeDialog(Audio491687.DIALOG_PROGRESS);
    	audio.resetTrackInfo();
    	audio.trackInfoTitle = item.title; 
    	// A null result still opens the dialog, with artist, album and year set to empty strings.
    	if (trackInfo != null) {
    		audio.trackInfoArtist = trackInfo.artist;
    		audio.trackInfoAlbum = trackInfo.album;
    		audio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	// This path always clears the Shoutcast field.
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshTrackInfoViews();
    	audio.showingTrackInfo = true; 
    	audio.hideTrackInfoProgress();
    	audio.showDialog(Audio491687.DIALOG_TRACK_INFO);
	}
}
