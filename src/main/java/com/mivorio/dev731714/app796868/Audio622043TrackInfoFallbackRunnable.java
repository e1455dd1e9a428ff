/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3. Artist,
 * album, genre and comment are blanked, and access$5300 and access$5500 both run before any field
 * is set.
 */
package com.mivorio.dev731714.app796868;

final class Audio622043TrackInfoFallbackRunnable implements Runnable {
	final Audio622043 outer;
	final AudioItem item;

	Audio622043TrackInfoFallbackRunnable(Audio622043 audio, AudioItem audioitem) {
		outer = audio;
		this.item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio622043.access$5300(outer);
		Audio622043.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audio622043.access$5100(outer);
		outer.infoDialogChanged = true;
		outer.showDialog(2);
	}
}
