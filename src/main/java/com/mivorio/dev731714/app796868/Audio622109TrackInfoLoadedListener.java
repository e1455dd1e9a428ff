/*
 * Listener bound to one AudioItem that fills the activity's info fields and then shows dialog 2.
 * Title and path always come from the item. Artist, album and genre come from the track info, or
 * are blanked when it is null.
 */
package com.mivorio.dev731714.app796868;

final class Audio622109TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622109 outer;
    
    final AudioItem audioItem;
    
    Audio622109TrackInfoLoadedListener(Audio622109 audio, AudioItem item) {
        super();
        
        outer = audio;
        audioItem = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio622109.access$5300(outer);
        outer.title = audioItem.title;
        if (trackInfo != null) {
            outer.artist = trackInfo.artist;
            outer.album = trackInfo.album;
            outer.genre = trackInfo.genre;
        } else {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // subtitle is always cleared because no track info value fills it.
        outer.subtitle = "";
        outer.path = audioItem.path;
        Audio622109.access$5100(outer);
        outer.loaded = true;
        Audio622109.access$5500(outer);
        outer.showDialog(2);
    }
}
