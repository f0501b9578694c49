package com.mivorio.dev405493.app925706;

final class Audio491699$17
		implements TrackInfoCallback {
	final Audio491699 this$0;
	final AudioItem val$a;

	Audio491699$17(Audio491699 paramAudio491699, AudioItem paramAudioItem) {
		this$0 = paramAudio491699;
		val$a = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this$0.removeDialog(3);
		Audio491699.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		// With no track info, artist, album and year are cleared to empty strings so no earlier
		// item's values remain. Title and description always come from the item.
		if (paramTrackInfo != null) {
			this$0.trackInfoArtist = paramTrackInfo.artist;
			this$0.trackInfoAlbum = paramTrackInfo.album;
			this$0.trackInfoYear = paramTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio491699.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio491699.access$5500(this$0);
		this$0.showDialog(2);
	}
}
