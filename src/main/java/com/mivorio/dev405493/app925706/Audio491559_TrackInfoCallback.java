/*
 * Fills the Audio491559 screen's track-info fields for one audio item from a lookup result, then
 * opens the track-info dialog. The title and description always come from the item, while artist,
 * album and year come from the result when there is one. The flag, scroll reset and showDialog
 * call all follow the field updates, so the dialog opens only after every value for this item is
 * in place.
 */
package com.mivorio.dev405493.app925706;

// Receives the track info of an audio item and shows the track info dialog
final class Audio491559_TrackInfoCallback implements TrackInfoCallback {
   final Audio491559 activity;
   final AudioItem item;

   Audio491559_TrackInfoCallback(Audio491559 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The progress dialog is removed before the track info dialog is shown, so both are never
      // open together.
      this.activity.removeDialog(Audio491559.TRACK_PROGRESS_DIALOG);
      Audio491559.resetTrackInfoLookup(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year rather than values
      // from an earlier item.
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared for an audio item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Runs only after all six trackInfo fields are assigned for this item, and before the dialog
      // is shown.
      Audio491559.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      Audio491559.resetTrackInfoScroll(this.activity);
      this.activity.showDialog(Audio491559.TRACK_INFO_DIALOG);
   }
}
