/*
 * Adapts a content-loader callback to one audio item. A loaded result goes, with the stored item,
 * to the activity's static showTrackInfo. A failure can only record its text on the activity.
 */
package com.mivorio.dev405493.app925706;

/**
 * Listener for one AudioItem: results are forwarded together with that item.
 */
final class Audio491699_StreamInfoCallback
		implements ContentLoader.Callback {
	final Audio491699 activity;
	final AudioItem item;

	Audio491699_StreamInfoCallback(Audio491699 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		// The item captured at construction is passed on every call, so each result is matched to
		// the item it was requested for.
		Audio491699.showTrackInfo(activity, item, loadResult);
	}

	@Override
	public final void onError(String text, int status) {
		// Only a lookup with no answer or an unparseable one keeps the message in lastBadHtml; other codes are ignored.
		switch (status) {
		case ShoutcastInfoTask.ERROR_NO_ANSWER:
		case ShoutcastInfoTask.ERROR_UNPARSEABLE:
			activity.lastBadHtml = text;
		}
	}
}
