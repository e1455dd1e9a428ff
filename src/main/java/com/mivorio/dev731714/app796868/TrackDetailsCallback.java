package com.mivorio.dev731714.app796868;

final class TrackDetailsCallback implements TrackInfoListener {
	final Audio623402 owner;
	final AudioItem item;

	TrackDetailsCallback(Audio623402 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackInfo details) {
		owner.removeDialog(3);
		owner.stopTrackInfoTimer();
		owner.infoTitle = item.title;
		// Null details still show the dialog, with artist, album and year blanked so values from
		// an earlier track don't remain.
		if (details != null) {
			owner.infoArtist = details.artist;
			owner.infoAlbum = details.album;
			owner.infoYear = details.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";    			
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description; 
		
		owner.startAnimation();
		owner.showingTrackInfo = true;
		owner.startInfoAnimation();
		owner.showDialog(2);
	}	
}
