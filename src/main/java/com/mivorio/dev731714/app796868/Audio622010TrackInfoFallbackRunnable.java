package com.mivorio.dev731714.app796868;

    final class Audio622010TrackInfoFallbackRunnable implements Runnable {
        final Audio622010 this$0;
        final AudioItem item;

        Audio622010TrackInfoFallbackRunnable(Audio622010 activity, AudioItem audioItem)
        {
            this$0 = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            // Same result as a null track info in the listener: only the item's title and
            // description are filled and the rest are blank.
            this$0.removeDialog(3);
            Audio622010.access$5300(this$0);
            Audio622010.access$5500(this$0);
            this$0.trackInfoTitle = item.title;
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = item.description;
            Audio622010.access$5100(this$0);
            // Set before dialog 2 is shown.
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }
    }
