package com.mivorio.dev405493.app925706;

final class TrackInfoResultCallback implements TrackInfoCallback
{
    final Audio491684 outer;
    final AudioItem item;

    TrackInfoResultCallback(Audio491684 audio491684, AudioItem audioItem)
    {
        outer = audio491684;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Audio491684.stopTrackInfoLoading(outer);
        outer.titleText = item.title;
        // When there is no track info, artist, album and year are blanked so values from an
        // earlier track do not remain.
        if(trackInfo != null)
        {
            outer.artistText = trackInfo.artist;
            outer.albumText = trackInfo.album;
            outer.yearText = trackInfo.year;
        } else
        {
            outer.artistText = "";
            outer.albumText = "";
            outer.yearText = "";
        }
        outer.shoutcastText = "";
        outer.descriptionText = item.description;
        Audio491684.updateTrackViews(outer);
        outer.infoVisible = true;
        Audio491684.resetTrackInfoScroll(outer);
        outer.showDialog(2);
    }
}
