package com.mivorio.dev405493.app925706;

/**
 * Forwards a finished load to showTrackInfo for this item.
 */
final class TrackDownloadCallback implements ContentLoader.Callback
{
    final Audio491684 activity;
    final AudioItem item;

    TrackDownloadCallback(Audio491684 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        Audio491684.showTrackInfo(activity, item, loadResult);
    }

    @Override
    public final void onError(String text, int status)
    {
        // Only a lookup with no answer or an unparseable one stores the message in badHtml. Every
        // other code is ignored.
        if(status != ShoutcastInfoTask.ERROR_UNPARSEABLE && status != ShoutcastInfoTask.ERROR_NO_ANSWER)
        {
            return;
        } else
        {
            activity.badHtml = text;
            return;
        }
    }
}
