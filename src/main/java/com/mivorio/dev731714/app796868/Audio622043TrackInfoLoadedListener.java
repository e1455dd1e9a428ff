/*
 * Copies track info for one AudioItem into Audio622043's info fields when onTrackInfo fires, marks
 * infoDialogChanged and shows dialog 2. access$5500 runs after that flag is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio622043TrackInfoLoadedListener
	implements TrackInfoListener {
final Audio622043 outer;
final AudioItem item;

Audio622043TrackInfoLoadedListener(Audio622043 audio, AudioItem audioitem) {
	outer = audio;
	this.item = audioitem;
}

@Override
public final void onTrackInfo(TrackInfo trackinfo) {
	outer.removeDialog(3);

	Audio622043.access$5300(outer);
	outer.infoTitle = item.title;
	// A null trackinfo leaves artist, album and genre as empty strings.
	if (trackinfo != null) {
		outer.infoArtist = trackinfo.artist;
		outer.infoAlbum = trackinfo.album;
		outer.infoGenre = trackinfo.genre;
	} else {
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
	}
	outer.infoComment = "";
	outer.infoDescription = item.description;
	Audio622043.access$5100(outer);
	outer.infoDialogChanged = true;
	Audio622043.access$5500(outer);
	outer.showDialog(2);
}
}
