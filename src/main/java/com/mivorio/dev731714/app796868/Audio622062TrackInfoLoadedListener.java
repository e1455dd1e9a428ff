package com.mivorio.dev731714.app796868;

final class TrackInfoLoadedListener implements TrackInfoListener
{
	final Audio622062 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio622062 activity, AudioItem item)
	{
	this.activity = activity;
	this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
	this.activity.removeDialog(3);
	Audio622062.access$5300(this.activity);
	this.activity.trackInfoTitle = this.item.title;
	// Without track info, artist, album and year are blanked so values from an earlier track don't
	// show in the dialog. Title and description always come from the item.
	if(info != null)
	{
	this.activity.trackInfoArtist = info.artist;
	this.activity.trackInfoAlbum = info.album;
	this.activity.trackInfoYear = info.year;
	}

	else
	{
	this.activity.trackInfoArtist = "";
	this.activity.trackInfoAlbum = "";
	this.activity.trackInfoYear = "";
	}

	this.activity.trackInfoExtra = "";
	this.activity.trackInfoDescription = this.item.description;
	Audio622062.access$5100(this.activity);
	this.activity.showingTrackInfo = true;
	Audio622062.access$5500(this.activity);
	this.activity.showDialog(2);
	}
}
