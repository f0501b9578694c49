package com.mivorio.dev405493.app925706;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio491684 outer;

    TrackInfoErrorRunnable(Audio491684 audio491684)
    {
        outer = audio491684;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, 1);
        toast.show();
    }
}
