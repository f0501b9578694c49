package com.mivorio.dev405493.app925706;

/**
 * Forwards a finished load to showTrackInfo for this item.
 */
final class TrackDownloadCallback implements ContentLoader.Callback
{
    final Audio491684 outer;
    final AudioItem item;

    TrackDownloadCallback(Audio491684 audio491684, AudioItem audioItem)
    {
        outer = audio491684;
        item = audioItem;
    }

    @Override
    public final void onLoaded(LoadResult loadResult)
    {
        Audio491684.showTrackInfo(outer, item, loadResult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 store the message in badHtml. Every other code is ignored.
        if(i != -1 && i != -3)
        {
            return;
        } else
        {
            outer.badHtml = s;
            return;
        }
    }
}
