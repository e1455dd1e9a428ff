/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing artist,
 * album, year and comment, the same fields AudioTrackInfoListener sets for a null trackInfo.
 */
package com.mivorio.dev731714.app796868;

final class AudioTrackInfoRunnable implements Runnable
{
	final Audio622030 owner;final AudioItem item;
	AudioTrackInfoRunnable(Audio622030 owner, AudioItem item){this.owner = owner;this.item = item;}
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideSystemUi();
		owner.setArrows();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updateInfo();
		owner.infoVisible = true;
		owner.showDialog(2);
	}
}
