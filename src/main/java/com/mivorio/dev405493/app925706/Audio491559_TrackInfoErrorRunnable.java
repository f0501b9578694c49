/*
 * Closes the Audio491559 screen's progress dialog and shows a long toast with the
 * unable_to_get_track_info message. The screen is captured at construction, and no track-info
 * field changes.
 */
package com.mivorio.dev405493.app925706;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio491559_TrackInfoErrorRunnable implements Runnable {
   final Audio491559 activity;

   Audio491559_TrackInfoErrorRunnable(Audio491559 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // The progress dialog is removed before the toast, as on the success paths.
      this.activity.removeDialog(Audio491559.TRACK_PROGRESS_DIALOG);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
