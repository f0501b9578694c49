package com.mivorio.dev405493.app925706;

final class ShowTrackInfoRunnable implements Runnable {

	final Audio491669 activity;

	final AudioItem item;

	ShowTrackInfoRunnable(Audio491669 instance, AudioItem audioItem) {
		this.activity = instance;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This shows the item's own title and description with metadata blank. The view is
		// refreshed before the fields are set, unlike in TrackInfoLoadedCallback.
		activity.removeDialog(3);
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
		activity.showDialog(2);
	}
}
