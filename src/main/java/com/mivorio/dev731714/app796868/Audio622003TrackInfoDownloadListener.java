/*
 * Forwards a downloaded TrackInfo2 and its AudioItem to Audio622003.access$3300.
 */
package com.mivorio.dev731714.app796868;

final class Audio622003TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

    private final Audio622003 outer;
    private final AudioItem item;
    
    Audio622003TrackInfoDownloadListener(Audio622003 paramAudio622003, AudioItem paramAudioItem)
    {
        outer = paramAudio622003;
        item = paramAudioItem;
    }

    @Override
    public final void onDownloaded(TrackInfo2 paramTrackInfo2)
    {
        Audio622003.access$3300(outer, item, paramTrackInfo2);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 store the error text in trackInfoError; for any other code the
        // earlier value stays in place.
        if ((paramInt == -3) || (paramInt == -1))
        {
            outer.trackInfoError = paramString;
        }
    }
}
