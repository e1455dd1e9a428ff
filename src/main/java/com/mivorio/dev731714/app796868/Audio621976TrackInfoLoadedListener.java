/*
 * Copies the item's name and url and the result's artist, album and genre into Audio621976. It
 * calls hideLoading, refreshFields and resetDisplay, sets infoReady and opens dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio621976TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio621976 audio;
	final AudioItem item;

	Audio621976TrackInfoLoadedListener(Audio621976 audio621976, AudioItem audioItem)
	{
		this.audio = audio621976;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo cf)
	{
		audio.removeDialog(3);
		audio.hideLoading();
		audio.itemName = item.name;
		// A null result empties the three tag fields.
		if (cf != null)
		{
			audio.artist = cf.artist;
			audio.album = cf.album;
			audio.genre = cf.genre;
		}
		else
		{
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.notes = "";
		audio.itemUrl = item.url;
		audio.refreshFields();
		audio.infoReady = true;
		audio.resetDisplay();
		audio.showDialog(2);
	}
}
