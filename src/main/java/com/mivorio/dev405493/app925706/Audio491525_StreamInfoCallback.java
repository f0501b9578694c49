/*
 * Relays a content-load outcome for one item to Audio491525. A loaded result goes to showTrackInfo
 * with the activity and the item captured at construction, so a late answer still describes the
 * item it was requested for. An error can only record its text.
 */
package com.mivorio.dev405493.app925706;

/**
 * Forwards a content-load result for the captured item to showTrackInfo.
 */
final class Audio491525_StreamInfoCallback
  implements ContentLoader.Callback
{
  final Audio491525 audio;
  final AudioItem item;
  
  Audio491525_StreamInfoCallback(Audio491525 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    Audio491525.showTrackInfo(this.audio, this.item, loadResult);
  }
  
  /**
   * Any other status leaves lastBadHtml as it was.
   */
  @Override
  public final void onError(String text, int status) {
    // Only a lookup with no answer or an unparseable one keeps the string
    if ((status == ShoutcastInfoTask.ERROR_NO_ANSWER) || (status == ShoutcastInfoTask.ERROR_UNPARSEABLE))
      this.audio.lastBadHtml = text;
  }
}
