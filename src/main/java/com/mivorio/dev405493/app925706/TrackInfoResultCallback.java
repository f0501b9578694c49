/*
 * Handles a track-info lookup result for one AudioItem. It closes the progress dialog, fills the
 * activity's text fields from the result, or blanks them when the result is null, and then shows
 * the track info dialog.
 */
package com.mivorio.dev405493.app925706;

final class TrackInfoResultCallback implements TrackInfoCallback
{
    final Audio491684 activity;
    final AudioItem item;

    TrackInfoResultCallback(Audio491684 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio491684.DIALOG_GETTING_TRACK_INFO);
        Audio491684.stopTrackInfoLoading(activity);
        activity.titleText = item.title;
        // With a null result, artist, album and year are blanked instead of keeping the previous
        // track's values.
        if(trackInfo != null)
        {
            activity.artistText = trackInfo.artist;
            activity.albumText = trackInfo.album;
            activity.yearText = trackInfo.year;
        } else
        {
            activity.artistText = "";
            activity.albumText = "";
            activity.yearText = "";
        }
        activity.shoutcastText = "";
        activity.descriptionText = item.description;
        // Runs after every text field has been assigned and before the dialog is shown.
        Audio491684.updateTrackViews(activity);
        activity.infoVisible = true;
        Audio491684.resetTrackInfoScroll(activity);
        activity.showDialog(Audio491684.DIALOG_TRACK_INFO);
    }
}
