/*
 * Shows the track info dialog for an item without looked-up details. It closes the progress
 * dialog, sets the title and description, and blanks every other text field.
 */
package com.mivorio.dev405493.app925706;

final class TrackInfoRunnable implements Runnable
{
    final Audio491684 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio491684 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio491684.DIALOG_GETTING_TRACK_INFO);
        Audio491684.stopTrackInfoLoading(activity);
        Audio491684.resetTrackInfoScroll(activity);
        activity.titleText = item.title;
        activity.artistText = "";
        activity.albumText = "";
        activity.yearText = "";
        activity.shoutcastText = "";
        activity.descriptionText = item.description;
        // Called only after all text fields are set, then the dialog is shown.
        Audio491684.updateTrackViews(activity);
        activity.infoVisible = true;
        activity.showDialog(Audio491684.DIALOG_TRACK_INFO);
    }
}
