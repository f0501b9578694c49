package com.mivorio.dev405493.app925706;

/**
 * Passes the content loaded for an item on to the activity and keeps the content
 * of lookups that got no answer or an unparseable one.
 */
final class AudioItemDownloadCallback implements ContentLoader.Callback {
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
		// Any other reason leaves lastBadHtml as it was.
		switch (reason) {
		case ShoutcastInfoTask.ERROR_NO_ANSWER:
		case ShoutcastInfoTask.ERROR_UNPARSEABLE:
			audio.lastBadHtml = content;
			return;
		default:
			return;
		}
	}
}
