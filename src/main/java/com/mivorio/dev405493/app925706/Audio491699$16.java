package com.mivorio.dev405493.app925706;

/**
 * Listener for one AudioItem: results are forwarded together with that item.
 */
final class Audio491699$16
		implements ContentLoader.Callback {
	final Audio491699 this$0;
	final AudioItem val$a;

	Audio491699$16(Audio491699 paramAudio491699, AudioItem paramAudioItem) {
		this$0 = paramAudio491699;
		val$a = paramAudioItem;
	}

	@Override
	public final void onLoaded(LoadResult paramResult) {
		Audio491699.access$3300(this$0, val$a, paramResult);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
		switch (paramInt) {
		case -3:
		case -1:
			this$0.lastBadHtml = paramString;
		}
	}
}
