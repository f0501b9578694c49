package com.mivorio.dev405493.app925706;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  TrackInfoErrorRunnable(Audio491685 activity)
  {
    this.activity = activity;
  }

  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is dismissed before the toast. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio491685 activity;
}
