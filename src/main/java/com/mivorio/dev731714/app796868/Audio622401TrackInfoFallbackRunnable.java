/*
 * Shows dialog 2 for one Audio622401 item without downloaded metadata. Title and description come
 * from the item; artist, album, year and shoutcast become empty strings.
 */
package com.mivorio.dev731714.app796868;

final class Audio622401TrackInfoFallbackRunnable implements Runnable {
    final Audio622401 audio;
    final AudioItem item;

    Audio622401TrackInfoFallbackRunnable(Audio622401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.m_trackInfoTask = null;
        // The pending item is cleared here, before the fields are filled; the loaded listener
        // clears it last.
        this.audio.m_trackInfoItem = null;
        this.audio.m_trackInfoTitle = this.item.title;
        Audio622401 activity = this.audio;
        String value = "";
        activity.m_trackInfoArtist = value;
        activity = this.audio;
        value = "";
        activity.m_trackInfoAlbum = value;
        activity = this.audio;
        value = "";
        activity.m_trackInfoYear = value;
        activity = this.audio;
        value = "";
        activity.m_trackInfoShoutcast = value;
        this.audio.m_trackInfoDescription = this.item.description;
        this.audio.m_trackInfoScrollY = 0;
        // The flag is already true when showDialog(2) runs, as in the loaded listener.
        this.audio.m_showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
