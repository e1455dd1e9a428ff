/*
 * Applies a TrackInfo result for one AudioItem to an Audio622010. It removes dialog 3, calls
 * access$5300, fills the track-info fields, calls access$5100, sets showingTrackInfo, calls
 * access$5500 and then shows dialog 2, so every field is written before the dialog opens.
 */
package com.mivorio.dev731714.app796868;

    final class Audio622010TrackInfoLoadedListener implements TrackInfoListener {
        final Audio622010 audio;
        final AudioItem item;

        Audio622010TrackInfoLoadedListener(Audio622010 activity, AudioItem audioItem)
        {
            this.audio = activity;
            item = audioItem;
        }

        @Override
        public final void onInfo(TrackInfo trackInfo)
        {
            audio.removeDialog(3);
            Audio622010.access$5300(audio);
            audio.trackInfoTitle = item.title;
            // A null result gives empty artist, album and year rather than null.
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            Audio622010.access$5100(audio);
            audio.showingTrackInfo = true;
            Audio622010.access$5500(audio);
            audio.showDialog(2);
        }
    }
