/*
 * Passes download events for one AudioItem back to an Audio622041 screen: track info is forwarded
 * through access$3300, and messages of type -1 or -3 are stored as its errorMessage.
 */
package com.mivorio.dev731714.app796868;

final class AudioTrackDownloadListener
implements TrackLoader.DownloadListener {
  
  final Audio622041 audio;
  final AudioItem item;
  
  AudioTrackDownloadListener(final Audio622041 audio, final AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo2 trackInfo) {
    Audio622041.access$3300(audio, item, trackInfo);
  }

  @Override
  public final void onMessage(final String message, final int messageType) {
    // Messages of any other type are dropped.
    if (messageType == -1 || messageType == -3) {
      audio.errorMessage = message;
    }
  }
}
