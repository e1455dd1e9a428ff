/*
 * Reports the outcome of one AudioItem's track download to Audio622092: a loaded result is
 * forwarded with its item to access$3300, and onResult may store a message.
 */
package com.mivorio.dev731714.app796868;

final class Audio622092TrackInfoDownloadListener implements TrackLoader.DownloadListener
{
    final Audio622092 audio;
    final AudioItem item;
    
    Audio622092TrackInfoDownloadListener(final Audio622092 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
    }
    
    @Override
    public final void onResult(final String message, final int resultCode) {
            // Keep the message only for result codes -3 and -1
            if (resultCode == -3 || resultCode == -1) {
                    // Other codes leave trackErrorMessage unchanged, so it can still hold a
                    // message from an earlier call.
                    this.audio.trackErrorMessage = message;
            }
    }
    
    @Override
    public final void onTrackInfoLoaded(final TrackInfo2 trackInfo2) {
            com.mivorio.dev731714.app796868.Audio622092.access$3300(this.audio, this.item, trackInfo2);
    }
}
