package com.mivorio.dev405493.app925706;

/**
 * Shows fetched track info: removes dialog 3, fills the fields from the item and the result, then
 * shows dialog 2.
 */
final class Audio491525$17
  implements TrackInfoCallback
{
  final Audio491525 audio;
  final AudioItem item;
  
  Audio491525$17(Audio491525 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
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
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio491525.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    Audio491525.clearTrackInfoFields(this.audio);
    this.audio.showDialog(2);
  }
}
