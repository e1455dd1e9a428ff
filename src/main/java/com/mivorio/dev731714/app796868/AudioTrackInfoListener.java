/*
 * Handles track info for one AudioItem by filling the owner's info fields, then closes dialog 3
 * and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class AudioTrackInfoListener implements TrackInfoListener
{
	final Audio622030 owner;final AudioItem item;
	AudioTrackInfoListener(Audio622030 owner, AudioItem item){this.owner = owner;this.item = item;}
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
		owner.removeDialog(3);
		owner.hideSystemUi();
		owner.infoTitle = item.title;
		// Title and description always come from the item; a null trackInfo leaves artist, album
		// and year as empty strings.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		// updateInfo runs before infoVisible is set and dialog 2 is shown.
		owner.updateInfo();
		owner.infoVisible = true;
		owner.setArrows();
		owner.showDialog(2);
    }
}
