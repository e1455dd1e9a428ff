package com.mivorio.dev731714.app796868;

final class TrackInfoCallback
    implements TrackInfoListener
{

    final Audio622073 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left blank.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are applied before showingTrackInfo and the refresh, so the view is drawn from
        // the new values.
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    TrackInfoCallback(Audio622073 audio622073, AudioItem audioitem)
    {
        activity = audio622073;
        item = audioitem;
    }
}
