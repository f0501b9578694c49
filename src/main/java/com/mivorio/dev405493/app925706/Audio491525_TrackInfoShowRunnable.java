/*
 * Fallback for when no tags can be read: it ends the lookup and opens the info dialog from the
 * captured item alone. As a Runnable it can be posted to a handler from a failing lookup.
 */
package com.mivorio.dev405493.app925706;

/**
 * Opens the track info dialog with only the item's title and description, and all other fields blank.
 */
final class Audio491525_TrackInfoShowRunnable
  implements Runnable
{
  final Audio491525 audio;
  final AudioItem item;

  Audio491525_TrackInfoShowRunnable(Audio491525 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio491525.DIALOG_GETTING_TRACK_INFO);
    Audio491525.stopTrackInfoLoading(this.audio);
    // Clearing happens before the new values are assigned here.
    Audio491525.resetTrackInfoScroll(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio491525.updateTrackInfoViews(this.audio);
    // Set after the views are updated and before showDialog, in the same order the tag callback
    // uses.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio491525.DIALOG_SHOW_TRACK_INFO);
  }
}
