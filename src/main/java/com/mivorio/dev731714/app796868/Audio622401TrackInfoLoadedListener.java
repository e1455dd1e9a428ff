/*
 * When track info arrives, removes dialog 3 and clears m_trackInfoTask. It fills the m_trackInfo
 * fields from the item and the result, with shoutcast always empty. It resets the scroll to 0,
 * sets m_showingTrackInfo, clears m_trackInfoItem and only then shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622401TrackInfoLoadedListener implements TrackInfoListener {
    final Audio622401 audio;
    final AudioItem item;

    Audio622401TrackInfoLoadedListener(Audio622401 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo) {
        this.audio.removeDialog(3);
        this.audio.m_trackInfoTask = null;
        this.audio.m_trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and year, so the previous track's values do not
        // remain.
        if (trackinfo != null) {
            // Each field is written through a local copy of this.audio and a temporary string. The
            // effect is the same as assigning trackinfo's field to the owner directly.
            Audio622401 activity = this.audio;
            String value = trackinfo.artist;
            activity.m_trackInfoArtist = value;
            activity = this.audio;
            value = trackinfo.album;
            activity.m_trackInfoAlbum = value;
            activity = this.audio;
            value = trackinfo.year;
            activity.m_trackInfoYear = value;
        } else {
            Audio622401 activity = this.audio;
            String value = "";
            activity.m_trackInfoArtist = value;
            activity = this.audio;
            value = "";
            activity.m_trackInfoAlbum = value;
            activity = this.audio;
            value = "";
            activity.m_trackInfoYear = value;
        }
        // The same local-and-temporary pattern blanks the shoutcast field and copies the item's
        // description into m_trackInfoDescription.
        Audio622401 activity = this.audio;
        String value = "";
        activity.m_trackInfoShoutcast = value;
        activity = this.audio;
        value = this.item.description;
        activity.m_trackInfoDescription = value;
        this.audio.m_trackInfoScrollY = 0;
        this.audio.m_showingTrackInfo = true;
        this.audio.m_trackInfoItem = null;
        this.audio.showDialog(2);
    }
}
