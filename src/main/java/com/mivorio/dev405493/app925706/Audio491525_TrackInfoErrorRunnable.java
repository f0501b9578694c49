/*
 * Holds only the activity, because the failure message names no item; the activity owns the
 * progress dialog and is also the toast's context.
 */
package com.mivorio.dev405493.app925706;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast that track info is unavailable.
 */
final class Audio491525_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio491525 audio;
  
  Audio491525_TrackInfoErrorRunnable(Audio491525 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(Audio491525.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
