package com.mivorio.dev405493.app925706;

/**
 * Opens dialog 2 with only the item's title and description, and all other fields blank.
 */
final class Audio491525$18
  implements Runnable
{
  final Audio491525 audio;
  final AudioItem item;

  Audio491525$18(Audio491525 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio491525.stopTrackInfoLoading(this.audio);
    // Clearing happens before the new values are assigned here.
    Audio491525.clearTrackInfoFields(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio491525.updateTrackInfoViews(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
