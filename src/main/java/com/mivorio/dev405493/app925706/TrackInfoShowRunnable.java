/*
 * Fills the activity's track info fields from the item alone and shows the dialog. The progress
 * dialog is dismissed and the info reset first, and the fields are set before
 * refreshTrackInfoViews, so the views show these values when the dialog opens.
 */
package com.mivorio.dev405493.app925706;

/**
 * Shows the track info dialog with only the item's title and description, and leaves the other
 * track fields empty.
 */
final class TrackInfoShowRunnable implements Runnable {
	final AudioItem item;
	final Audio491687 audio;
	
	TrackInfoShowRunnable(Audio491687 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio491687.DIALOG_PROGRESS);
    	audio.resetTrackInfo();
    	audio.hideTrackInfoProgress();
    	audio.trackInfoTitle = item.title; 
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	audio.refreshTrackInfoViews();
    	// Marked as showing before the dialog is shown.
    	audio.showingTrackInfo = true; 
    	audio.showDialog(Audio491687.DIALOG_TRACK_INFO);
	}
}
