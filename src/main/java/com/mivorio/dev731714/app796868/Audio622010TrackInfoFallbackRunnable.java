/*
 * Shows the track-info dialog for one AudioItem without looked-up metadata. It removes dialog 3,
 * calls access$5300 and access$5500, and sets title and description from the item with artist,
 * album, year and shoutcast empty. It then calls access$5100, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev731714.app796868;

    final class Audio622010TrackInfoFallbackRunnable implements Runnable {
        final Audio622010 audio;
        final AudioItem item;

        Audio622010TrackInfoFallbackRunnable(Audio622010 activity, AudioItem audioItem)
        {
            this.audio = activity;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio622010.access$5300(audio);
            Audio622010.access$5500(audio);
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio622010.access$5100(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
