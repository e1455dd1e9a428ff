/*
 * Passes download callbacks for one AudioItem to its Audio622030 owner; an error with code -3 or
 * -1 is stored as the owner's errorMessage, and any other code is ignored.
 */
package com.mivorio.dev731714.app796868;

final class AudioDownloadListener implements DownloadListener
{
	final Audio622030 owner;final AudioItem item;
	AudioDownloadListener(Audio622030 owner, AudioItem item){this.owner = owner;this.item = item;}
    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {owner.onTrackInfoLoaded(item, trackInfo);}
    @Override
    public final void onError(String error, int errorCode) 
    {
    	if (errorCode == -3 || errorCode == -1)
    		owner.errorMessage = error;
    }
}
