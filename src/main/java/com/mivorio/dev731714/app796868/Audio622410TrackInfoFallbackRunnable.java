/*
 * Shows dialog 2 for an item without looked-up metadata, using only the item's title and
 * description.
 */
package com.mivorio.dev731714.app796868;

final class Audio622410TrackInfoFallbackRunnable implements Runnable
{
    final Audio622410 audio;
    final AudioItem item;

    Audio622410TrackInfoFallbackRunnable(final Audio622410 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.infoTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier item are not shown.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true as the dialog opens.
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
