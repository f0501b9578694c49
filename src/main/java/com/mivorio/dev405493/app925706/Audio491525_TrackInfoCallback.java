/*
 * Finishes a tag lookup for the item captured at construction, so a result that arrives later
 * still belongs to that item. It writes into the activity's trackInfo fields and has
 * updateTrackInfoViews apply them. Only then does it mark the info as showing and open the dialog.
 */
package com.mivorio.dev405493.app925706;

/**
 * Shows fetched track info: removes the progress dialog, fills the fields from the item and the
 * result, then shows the track info dialog.
 */
final class Audio491525_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio491525 audio;
  final AudioItem item;
  
  Audio491525_TrackInfoCallback(Audio491525 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(Audio491525.DIALOG_GETTING_TRACK_INFO);
    Audio491525.stopTrackInfoLoading(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blank so values from an
    // earlier track don't carry over.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // A tag lookup yields no Shoutcast text, so any text left from an earlier stream is cleared.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio491525.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio491525.resetTrackInfoScroll(this.audio);
    this.audio.showDialog(Audio491525.DIALOG_SHOW_TRACK_INFO);
  }
}
