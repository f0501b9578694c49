package com.mivorio.dev405493.app925706;

final class PlaylistLoadListener
  implements ContentLoader.Callback
{
  PlaylistLoadListener(Audio491685 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onLoaded(LoadResult track)
  {
    Audio491685.onTrackLoaded(this.activity, this.item, track);
  }

  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 record the message on the activity. All other codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.activity.loadError = message;
  }

  final Audio491685 activity;
  final AudioItem item;
}
