package com.mivorio.dev731714.app796868;

    final class Audio622010TrackInfoLoadedListener implements TrackInfoListener {
        final Audio622010 this$0;
        final AudioItem item;

        Audio622010TrackInfoLoadedListener(Audio622010 activity, AudioItem audioItem)
        {
            this$0 = activity;
            item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed before dialog 2 is shown.
            this$0.removeDialog(3);
            Audio622010.access$5300(this$0);
            this$0.trackInfoTitle = item.title;
            // Without track info, artist, album and year are blank. Title and description always
            // come from the item.
            if (trackInfo != null)
            {
                this$0.trackInfoArtist = trackInfo.artist;
                this$0.trackInfoAlbum = trackInfo.album;
                this$0.trackInfoYear = trackInfo.year;
            }
            else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            Audio622010.access$5100(this$0);
            // Set before dialog 2 is shown.
            this$0.showingTrackInfo = true;
            Audio622010.access$5500(this$0);
            this$0.showDialog(2);
        }
    }
