package com.mivorio.dev405493.app925706;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast that track info is unavailable.
 */
final class Audio491525$19
  implements Runnable
{
  final Audio491525 audio;
  
  Audio491525$19(Audio491525 audio) {
    this.audio = audio;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
