package com.mivorio.dev405493.app925706;

final class TrackDetailsCallback
  implements TrackInfoCallback
{
  TrackDetailsCallback(Audio491685 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is removed before the track info dialog opens. A null trackInfo blanks
    // artist, album and genre, so values from an earlier track are not shown.
    this.activity.removeDialog(Audio491685.DIALOG_GETTING_TRACK_INFO);
    Audio491685.stopTrackInfoLoading(this.activity);
    this.activity.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackGenre = trackInfo.genre;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
    }
    this.activity.trackExtra = "";
    this.activity.trackUrl = this.item.uri;
    Audio491685.applyTrackDetails(this.activity);
    this.activity.showDetails = true;
    Audio491685.resetTrackInfoScroll(this.activity);
    this.activity.showDialog(Audio491685.DIALOG_TRACK_INFO);
  }

  final Audio491685 activity;
  final AudioItem item;
}
