package com.mivorio.dev405493.app925706;

// Shows the track info dialog with only the item's title and description
final class Audio491533$18 implements Runnable {
   final Audio491533 activity;
   final AudioItem item;

   Audio491533$18(Audio491533 audio, AudioItem audioitem) {
      this.activity = audio;
      this.item = audioitem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio491533.resetTrackInfoLookup(this.activity);
      // Here refreshTrackInfoState runs before showingTrackInfo is set to true; the
      // TrackInfoCallback variant runs it after.
      Audio491533.refreshTrackInfoState(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // Every field without a value is cleared so nothing from a previous item shows.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio491533.updateTrackInfoText(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
