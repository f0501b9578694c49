package com.mivorio.dev405493.app925706;

/**
 * Passes the content loaded for an item on to the activity and keeps the content
 * of loads that failed with code -1 or -3.
 */
final class AudioItemDownloadCallback implements com.mivorio.dev405493.app925706.ContentLoader.Callback {
	final AudioItem item;
	final Audio491687 audio;

	AudioItemDownloadCallback(Audio491687 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(LoadResult loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(String content, int reason) {
		// Only reasons -1 and -3 keep the content. Any other reason leaves lastBadHtml as it was.
		switch (reason) {
		case -3:
		case -1:
			audio.lastBadHtml = content;
			return;
		default:
			return;
		}
	}
}
