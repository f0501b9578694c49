package com.mivorio.dev405493.app925706;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Audio491669 activity;

	final AudioItem item;

	TrackInfoLoadedCallback(Audio491669 instance, AudioItem audioItem) {
		this.activity = instance;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo pTrackInfo) {
		activity.removeDialog(3);
		Audio491669.stopTrackInfoLoading(activity);
		
		activity.trackInfoTitle = item.title;
		// Without track info, artist, album and year are set to empty, so values from an earlier
		// track are not shown.
		if (pTrackInfo != null) {
			activity.trackInfoArtist = pTrackInfo.artist;
			activity.trackInfoAlbum = pTrackInfo.album;
			activity.trackInfoYear = pTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Title and description always come from the item. The Shoutcast field is always cleared
		// here.
		activity.trackInfoShoutcast = ""; 
		activity.trackInfoDescription = item.description; 
		Audio491669.updateTrackInfoFields(activity);
		
		activity.showingTrackInfo = true;
		Audio491669.resetTrackInfoScroll(activity);
		activity.showDialog(2);
	}
}
