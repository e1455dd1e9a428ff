/*
 * Download callback bound to one AudioItem. A loaded result is passed with that item to
 * Audio622120's static helper, and error text is kept on the owner for selected codes.
 */
package com.mivorio.dev731714.app796868;

    final class Audio622120TrackInfoDownloadListener implements TrackLoader.DownloadListener {
        Audio622120TrackInfoDownloadListener(Audio622120 audio, AudioItem item) {
            owner = audio;
            audioItem = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo2 trackInfo2) {
            // The item fixed at construction goes along with the result.
            Audio622120.access$3300(owner, audioItem, trackInfo2);
        }

        @Override
        public final void onTrackInfoError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the returned HTML. Other errors are dropped without
            // any effect.
            if (errorCode == -3 || errorCode == -1) {
                owner.lastBadHtml = html;
            }
        }
        
        final Audio622120 owner;
        final AudioItem audioItem;
    }
