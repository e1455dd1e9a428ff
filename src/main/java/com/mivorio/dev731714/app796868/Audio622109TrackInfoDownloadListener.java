/*
 * Returns one AudioItem's downloaded track info to Audio622109 through access$3300 and keeps the
 * message of selected errors.
 */
package com.mivorio.dev731714.app796868;

final class Audio622109TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Audio622109 outer;
    
    final AudioItem audioItem;
    
    Audio622109TrackInfoDownloadListener(Audio622109 audio, AudioItem item) {
        super();
        outer = audio;
        
        audioItem = item;
    }
    
    @Override
    public final void onTrackInfo(DownloadedTrackInfo trackInfo) {
		// The item is passed alongside the result and was fixed when the listener was made.
		Audio622109.access$3300(outer, audioItem, trackInfo);
	}
    
    @Override
    public final void onError(String message, int errorCode) {
    	// Only these error codes keep their message for later display.
    	if (errorCode == -3 || errorCode == -1) {
    		// Any other code leaves errorMessage holding whatever it held before.
    		outer.errorMessage = message;
    	}
	}
}
