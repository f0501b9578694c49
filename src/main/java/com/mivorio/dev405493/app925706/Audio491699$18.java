package com.mivorio.dev405493.app925706;

/**
 * Used when no track info is available: every track field is reset to empty and only the item's
 * title and description are shown.
 */
final class Audio491699$18
		implements Runnable {
	final Audio491699 this$0;
	final AudioItem val$a;

	Audio491699$18(Audio491699 paramAudio491699, AudioItem paramAudioItem) {
		this$0 = paramAudio491699;
		val$a = paramAudioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio491699.access$5300(this$0);
		Audio491699.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio491699.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
