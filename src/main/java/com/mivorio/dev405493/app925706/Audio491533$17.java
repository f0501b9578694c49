package com.mivorio.dev405493.app925706;

// Receives the track info of an audio item and shows the track info dialog
final class Audio491533$17 implements TrackInfoCallback {
   final Audio491533 activity;
   final AudioItem item;

   Audio491533$17(Audio491533 audio, AudioItem audioitem) {
      this.activity = audio;
      this.item = audioitem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
      this.activity.removeDialog(3);
      Audio491533.resetTrackInfoLookup(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with empty artist, album and year rather than values
      // from an earlier item.
      if (trackinfo != null) {
         this.activity.trackInfoArtist = trackinfo.artist;
         this.activity.trackInfoAlbum = trackinfo.album;
         this.activity.trackInfoYear = trackinfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared for an audio item.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio491533.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      Audio491533.refreshTrackInfoState(this.activity);
      this.activity.showDialog(2);
   }
}
