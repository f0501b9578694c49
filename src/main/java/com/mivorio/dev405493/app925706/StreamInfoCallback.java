/*
 * Forwards a stream stats lookup to the activity: a result goes to onTrackLoaded together with the
 * item the lookup was made for, while an error's message is stored in the activity's loadError
 * field.
 */
package com.mivorio.dev405493.app925706;

final class StreamInfoCallback
  implements ContentLoader.Callback
{
  StreamInfoCallback(Audio491685 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  public final void onLoaded(LoadResult result)
  {
    Audio491685.onTrackLoaded(this.activity, this.item, result);
  }

  public final void onError(String message, int code)
  {
    // Only a lookup with no answer or an unparseable one records the message on the activity. All
    // other codes are ignored.
    if ((code != ShoutcastInfoTask.ERROR_NO_ANSWER) && (code != ShoutcastInfoTask.ERROR_UNPARSEABLE))
      return;
    this.activity.loadError = message;
  }

  final Audio491685 activity;
  final AudioItem item;
}
