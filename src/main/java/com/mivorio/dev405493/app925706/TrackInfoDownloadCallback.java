package com.mivorio.dev405493.app925706;

final class TrackInfoDownloadCallback implements ContentLoader.Callback {

	final Audio491669 activity;

	final AudioItem item;

	TrackInfoDownloadCallback(Audio491669 instance, AudioItem audioItem) {
		this.activity = instance;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(LoadResult pResult) {
		Audio491669.showTrackInfo(activity, item, pResult);
	}

	@Override
	public final void onError(String errorHtml, int errorCode) {
		// Only codes -1 and -3 keep the error HTML. Other codes are ignored.
		switch(errorCode) {
			case -1:
			case -3:
				activity.lastBadHtml = errorHtml;
		}
	}
}
