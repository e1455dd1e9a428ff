/*
 * Fills Audio622092's track-info fields for one AudioItem once a lookup returns, then opens dialog
 * 2. Title and description always come from the item, while artist, album and genre come from the
 * result when there is one.
 */
package com.mivorio.dev731714.app796868;

final class Audio622092TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio622092 audio;
    final AudioItem item;
    
    Audio622092TrackInfoLoadedListener(final Audio622092 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo mCurrentTrackInfo) {
            this.audio.removeDialog(3);
        com.mivorio.dev731714.app796868.Audio622092.access$5300(audio);
            this.audio.infoTitle = this.item.title;
            if (mCurrentTrackInfo != null) {
                    this.audio.infoArtist = mCurrentTrackInfo.artist;
                    this.audio.infoAlbum = mCurrentTrackInfo.album;
                    this.audio.infoGenre = mCurrentTrackInfo.genre;
            }
            else {
                    this.audio.infoArtist = "";
                    this.audio.infoAlbum = "";
                    this.audio.infoGenre = "";
            }
            this.audio.infoNotes = "";
            this.audio.infoDescription = this.item.description;
        com.mivorio.dev731714.app796868.Audio622092.access$5100(audio);
            // The flag and all fields are set before showDialog(2), so the dialog opens only after
            // its data is complete.
            this.audio.trackInfoReady = true;
        com.mivorio.dev731714.app796868.Audio622092.access$5500(audio);
            this.audio.showDialog(2);
    }
}
