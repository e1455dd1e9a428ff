package com.mivorio.dev731714.app796868;

/**
 * Shows the dialog with only title and description. Unlike Audio622073TrackInfoCallback, the
 * pending item is cleared before the new fields are set.
 */
final class TrackInfoResetTask
    implements Runnable
{

    final Audio622073 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    TrackInfoResetTask(Audio622073 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
