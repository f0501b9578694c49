package com.mivorio.dev405493.app925706;

final class TrackInfoRunnable implements Runnable
{
    final Audio491684 outer;
    final AudioItem item;

    TrackInfoRunnable(Audio491684 audio491684, AudioItem audioItem)
    {
        outer = audio491684;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio491684.stopTrackInfoLoading(outer);
        Audio491684.resetTrackInfoScroll(outer);
        outer.titleText = item.title;
        outer.artistText = "";
        outer.albumText = "";
        outer.yearText = "";
        outer.shoutcastText = "";
        outer.descriptionText = item.description;
        Audio491684.updateTrackViews(outer);
        outer.infoVisible = true;
        outer.showDialog(2);
    }
}
