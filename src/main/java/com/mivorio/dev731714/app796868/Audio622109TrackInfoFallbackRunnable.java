/*
 * Runnable that shows dialog 2 for one AudioItem without track info. Title and path come from the
 * item, and artist, album, genre and subtitle are blanked.
 */
package com.mivorio.dev731714.app796868;

final class Audio622109TrackInfoFallbackRunnable implements Runnable {
    final Audio622109 outer;
    
    final AudioItem audioItem;
    
    Audio622109TrackInfoFallbackRunnable(Audio622109 audio, AudioItem item) {
        super();
        
        outer = audio;
        audioItem = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio622109.access$5300(outer);
        Audio622109.access$5500(outer);
        outer.title = audioItem.title;
        outer.artist = "";
        outer.album = "";
        outer.genre = "";
        outer.subtitle = "";
        outer.path = audioItem.path;
        // Unlike the loaded listener, access$5500 already ran before the fields were set. Here
        // this call comes after them.
        Audio622109.access$5100(outer);
        outer.loaded = true;
        outer.showDialog(2);
    }
}
