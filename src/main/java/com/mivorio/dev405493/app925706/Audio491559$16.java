package com.mivorio.dev405493.app925706;

// Receives the result of loading an audio item's content
final class Audio491559$16 implements ContentLoader.Callback {
   final Audio491559 activity;
   final AudioItem item;

   Audio491559$16(Audio491559 audio, AudioItem audioitem) {
      this.activity = audio;
      this.item = audioitem;
   }

   @Override
   public final void onLoaded(LoadResult loadresult) {
      Audio491559.handleLoadResult(this.activity, this.item, loadresult);
   }

   @Override
   public final void onError(String s, int i) {
      // Only error codes -3 and -1 record the failed content; any other code leaves lastFailedHtml
      // as it was.
      if (i == -3 || i == -1) {
         this.activity.lastFailedHtml = s;
      }

   }
}
