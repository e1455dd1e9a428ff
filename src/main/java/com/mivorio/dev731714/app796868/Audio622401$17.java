package com.mivorio.dev731714.app796868;

final class Audio622401$17 implements TrackInfoListener {
    final Audio622401 this$0;
    final AudioItem data;

    Audio622401$17(Audio622401 audio, AudioItem item) {
        this.this$0 = audio;
        this.data = item;
    }

    /**
     * Closes dialog 3 and opens dialog 2 for this item. A null result still shows the dialog, with
     * artist, album and year blanked.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.this$0.removeDialog(3);
        Audio622401.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.data.title;
        if (trackinfo != null) {
            Audio622401 activity = this.this$0;
            String value = trackinfo.artist;
            activity.trackInfoArtist = value;
            activity = this.this$0;
            value = trackinfo.album;
            activity.trackInfoAlbum = value;
            activity = this.this$0;
            value = trackinfo.year;
            activity.trackInfoYear = value;
        } else {
            Audio622401 activity = this.this$0;
            String value = "";
            activity.trackInfoArtist = value;
            activity = this.this$0;
            value = "";
            activity.trackInfoAlbum = value;
            activity = this.this$0;
            value = "";
            activity.trackInfoYear = value;
        }
        // Shoutcast is always blanked here, whatever the result, so no value from an earlier item
        // remains.
        Audio622401 activity = this.this$0;
        String value = "";
        activity.trackInfoShoutcast = value;
        activity = this.this$0;
        value = this.data.description;
        activity.trackInfoDescription = value;
        Audio622401.access$5100(this.this$0);
        // The flag is set before showDialog(2) so it is already true when the dialog opens.
        this.this$0.trackInfoShowing = true;
        Audio622401.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
