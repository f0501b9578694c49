/*
 * Opens the track info dialog for an item without looked-up details: it closes the progress
 * dialog, stops the track info loading, resets the scroll, takes title and URL from the item,
 * blanks artist, album, genre and extra, then applies these before showing the dialog.
 */
package com.mivorio.dev405493.app925706;

final class ShowTrackDetailsRunnable
  implements Runnable
{
  ShowTrackDetailsRunnable(Audio491685 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void run()
  {
    this.activity.removeDialog(Audio491685.DIALOG_GETTING_TRACK_INFO);
    Audio491685.stopTrackInfoLoading(this.activity);
    Audio491685.resetTrackInfoScroll(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackExtra = "";
    this.activity.trackUrl = this.item.uri;
    Audio491685.applyTrackDetails(this.activity);
    this.activity.showDetails = true;
    this.activity.showDialog(Audio491685.DIALOG_TRACK_INFO);
  }

  final Audio491685 activity;
  final AudioItem item;
}
