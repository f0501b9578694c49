package com.mivorio.dev405493.app925706;

/**
 * Forwards a content-load result for the captured item to showTrackInfo.
 */
final class Audio491525$16
  implements ContentLoader.Callback
{
  final Audio491525 audio;
  final AudioItem item;
  
  Audio491525$16(Audio491525 audio, AudioItem item) {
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
    // Only statuses -3 and -1 keep the string
    if ((status == -3) || (status == -1))
      this.audio.lastBadHtml = text;
  }
}
