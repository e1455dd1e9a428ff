package com.mivorio.dev731714.app796868;

final class Audio622073TrackInfoCallback
    implements TrackInfoListener
{

    final Audio622073 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfoUpdated(StreamMetadata trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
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
        // The scroll is reset before showingTrackInfo is set and the pending item cleared, so the
        // dialog opens at the top with the new values.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingInfoItem = null;
        activity.showDialog(2);
    }

    Audio622073TrackInfoCallback(Audio622073 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
