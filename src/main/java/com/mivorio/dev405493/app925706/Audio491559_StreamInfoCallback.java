/*
 * Forwards the outcome of loading one audio item's content back to the Audio491559 screen. A
 * successful result goes to handleLoadResult together with the item captured at construction. A
 * failure can store its text in the screen's lastFailedHtml field.
 */
package com.mivorio.dev405493.app925706;

// Receives the result of loading an audio item's content
final class Audio491559_StreamInfoCallback implements ContentLoader.Callback {
   final Audio491559 activity;
   final AudioItem item;

   Audio491559_StreamInfoCallback(Audio491559 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult loadResult) {
      Audio491559.handleLoadResult(this.activity, this.item, loadResult);
   }

   @Override
   public final void onError(String text, int status) {
      // Only a lookup with no answer or an unparseable one records the failed content; any other
      // code leaves lastFailedHtml as it was.
      if (status == ShoutcastInfoTask.ERROR_NO_ANSWER || status == ShoutcastInfoTask.ERROR_UNPARSEABLE) {
         this.activity.lastFailedHtml = text;
      }

   }
}
