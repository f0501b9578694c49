package com.mivorio.dev405493.app925706;

final class TrackInfoDownloadCallback implements ContentLoader.Callback {

	final Audio491669 activity;

	final AudioItem item;

	TrackInfoDownloadCallback(Audio491669 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result) {
		Audio491669.showTrackInfo(activity, item, result);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only a lookup with no answer or an unparseable one keeps the error HTML. Other codes are
		// ignored.
		switch(errorCode) {
			case ShoutcastInfoTask.ERROR_UNPARSEABLE:
			case ShoutcastInfoTask.ERROR_NO_ANSWER:
				activity.lastBadHtml = errorHtml;
		}
	}
}
