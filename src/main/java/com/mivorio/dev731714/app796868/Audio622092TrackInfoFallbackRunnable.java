/*
 * Opens dialog 2 for an AudioItem when no track details are available, filling the info fields
 * from the item alone, as the null branch of Audio622092TrackInfoLoadedListener does.
 */
package com.mivorio.dev731714.app796868;

final class Audio622092TrackInfoFallbackRunnable implements Runnable
{
    final Audio622092 audio;
    final AudioItem item;
    
    Audio622092TrackInfoFallbackRunnable(final Audio622092 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
    }
    
    @Override
    public final void run() {
            this.audio.removeDialog(3);
        com.mivorio.dev731714.app796868.Audio622092.access$5300(audio);
        // Unlike the loaded listener, this runs access$5500 before the fields are filled rather
        // than just before showDialog.
        com.mivorio.dev731714.app796868.Audio622092.access$5500(audio);
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoNotes = "";
            this.audio.infoDescription = this.item.description;
        com.mivorio.dev731714.app796868.Audio622092.access$5100(audio);
            this.audio.trackInfoReady = true;
            this.audio.showDialog(2);
    }
}
