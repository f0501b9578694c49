/*
 * Opens the Audio491559 track-info dialog for one item without any looked-up data. The progress
 * dialog is removed, the title and description come from the item, and artist, album, year and
 * Shoutcast are emptied. The dialog opens only after every field is set and updateTrackInfoText
 * has run.
 */
package com.mivorio.dev405493.app925706;

// Shows the track info dialog with only the item's title and description
final class Audio491559_TrackInfoShowRunnable implements Runnable {
   final Audio491559 activity;
   final AudioItem item;

   Audio491559_TrackInfoShowRunnable(Audio491559 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio491559.TRACK_PROGRESS_DIALOG);
      Audio491559.resetTrackInfoLookup(this.activity);
      // Here resetTrackInfoScroll runs before showingTrackInfo is set to true; the
      // TrackInfoCallback variant runs it after.
      Audio491559.resetTrackInfoScroll(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Every field without a value is cleared so nothing from a previous item shows.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Called after every field above is assigned, so it never runs on a mix of this item's
      // values and an earlier item's.
      Audio491559.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio491559.TRACK_INFO_DIALOG);
   }
}
