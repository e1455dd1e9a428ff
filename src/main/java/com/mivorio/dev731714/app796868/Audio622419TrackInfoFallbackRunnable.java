/*
 * Opens dialog 2 for one item with no loaded metadata. After dialog 3 is removed, Audio622419's
 * static resetTrackInfo and updateTrackInfoState run; the fields then take the item's title and
 * description, and the rest are left empty.
 */
package com.mivorio.dev731714.app796868;

final class Audio622419TrackInfoFallbackRunnable implements Runnable
{
    final Audio622419 audio;
    final AudioItem item;

    Audio622419TrackInfoFallbackRunnable(Audio622419 audio622419, AudioItem audioitem)
    {
        this.audio = audio622419;
        this.item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio622419.resetTrackInfo(audio);
        Audio622419.updateTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622419.refreshTrackInfoView(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

}
