/*
 * Forwards track-info results for one item to its owning screen: updates go to showTrackInfo, and
 * failures with error code -1 or -3 store the message in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

final class Audio622406TrackInfoDownloadListener implements TrackInfoListener
{
  final Audio622406 owner;
  final AudioItem item;
  Audio622406TrackInfoDownloadListener(Audio622406 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  @Override
  public final void onTrackInfoUpdated(StreamMetadata info) {
    owner.showTrackInfo(item, info);
  }
  public final void onDownloadFailed(final String errorMessage, final int errorCode) {
    if(errorCode == -3 ||
       errorCode == -1) {
      owner.lastBadHtml = errorMessage;
    }
  }
}
