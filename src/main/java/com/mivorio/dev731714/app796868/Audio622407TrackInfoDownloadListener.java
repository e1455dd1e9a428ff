/*
 * Relays loaded track info for one item to Audio622407.access$3300. On an error with code -3 or -1
 * it stores the given string in lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev731714.app796868;

final class Audio622407TrackInfoDownloadListener implements TrackLoader.DownloadListener {
    final Audio622407 owner;
    final AudioItem item;

    Audio622407TrackInfoDownloadListener(final Audio622407 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(String s, final int n) {
        if (n == -3 || n == -1) {
            this.owner.lastBadHtml = s;
        }
    }
    
    @Override
    public final void onLoaded(final TrackInfo2 trackInfo2) {
        com.mivorio.dev731714.app796868.Audio622407.access$3300(this.owner, this.item, trackInfo2);
    }
}
