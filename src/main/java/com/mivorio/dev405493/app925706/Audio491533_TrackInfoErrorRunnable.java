/*
 * Failure path of a track info lookup on Audio491533. It holds only the activity, which owns the
 * progress dialog and serves as the toast's context; nothing about the failed item is shown.
 */
package com.mivorio.dev405493.app925706;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio491533_TrackInfoErrorRunnable implements Runnable {
   final Audio491533 activity;

   Audio491533_TrackInfoErrorRunnable(Audio491533 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // The progress dialog is removed before the toast, as on the success paths.
      this.activity.removeDialog(Audio491533.TRACK_PROGRESS_DIALOG);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
