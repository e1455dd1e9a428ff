/*
 * Passes a downloaded TrackInfo2 together with its AudioItem to Audio622000.access$3300, and keeps
 * the error html in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796868;

final class Audio622000TrackInfoDownloadListener implements TrackLoader.DownloadListener {
final Audio622000 audio;
final AudioItem item;
Audio622000TrackInfoDownloadListener(Audio622000 audio, AudioItem item)
{
  this.audio = audio;
  this.item = item;
}
@Override
public final void onTrackInfoDownloaded(TrackInfo2 trackInfo)
{
  Audio622000.access$3300(audio, item, trackInfo); 
}
@Override
public final void onDownloadError(String html, int code)
{
  if(code == -3 || code == -1) 
    audio.lastBadHtml = html; 
}
}
