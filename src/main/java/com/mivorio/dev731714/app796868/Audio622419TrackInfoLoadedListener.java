/*
 * Fills Audio622419's track info fields for one item when its metadata arrives, then shows dialog
 * 2. The static resetTrackInfo runs first, and refreshTrackInfoView and updateTrackInfoState run
 * after the fields are set.
 */
package com.mivorio.dev731714.app796868;

final class Audio622419TrackInfoLoadedListener implements TrackInfoListener
{
    final Audio622419 audio;
    final AudioItem item;

    Audio622419TrackInfoLoadedListener(Audio622419 audio622419, AudioItem audioitem)
    {
        this.audio = audio622419;
        this.item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo tinfo)
    {
        audio.removeDialog(3);
        Audio622419.resetTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null tinfo leaves artist, album and year as empty strings.
        if(tinfo != null) {
            audio.trackInfoArtist = tinfo.artist;
            audio.trackInfoAlbum = tinfo.album;
            audio.trackInfoYear = tinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622419.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        // updateTrackInfoState runs last here, whereas the fallback runnable calls it right after
        // resetTrackInfo.
        Audio622419.updateTrackInfoState(audio);
        audio.showDialog(2);
    }

}
