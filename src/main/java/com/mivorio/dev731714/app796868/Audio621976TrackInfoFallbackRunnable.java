/*
 * Opens dialog 2 for an item with no fetched tags, filling only its name and URL and blanking
 * every other field.
 */
package com.mivorio.dev731714.app796868;

final class Audio621976TrackInfoFallbackRunnable implements Runnable
{
	final Audio621976 audio;
	final AudioItem item;

	Audio621976TrackInfoFallbackRunnable(Audio621976 audio621976, AudioItem audioItem)
	{
		this.audio = audio621976;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.hideLoading();
		// This runs before the fields are filled, while the loaded listener calls it after
		// infoReady is set.
		audio.resetDisplay();
		audio.itemName = item.name;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.notes = "";
		audio.itemUrl = item.url;
		audio.refreshFields();
		audio.infoReady = true;
		audio.showDialog(2);
	}
}
