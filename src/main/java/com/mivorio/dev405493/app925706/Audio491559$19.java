package com.mivorio.dev405493.app925706;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio491559$19 implements Runnable {
   final Audio491559 activity;

   Audio491559$19(Audio491559 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the toast, as on the success paths.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
