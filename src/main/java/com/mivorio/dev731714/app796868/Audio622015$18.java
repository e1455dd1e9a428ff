package com.mivorio.dev731714.app796868;

final class Audio622015$18 implements Runnable {
		// show the track info dialog without further track details
				    	final Audio622015 owner;
				    	final AudioItem item;

				        Audio622015$18(Audio622015 owner, AudioItem item) {
				        	this.owner = owner;
				        	this.item = item;
				        }

						@Override
						public final void run() {
			                owner.removeDialog(3);
							owner.stopTrackInfoTimer();

							owner.hideTrackInfo();

							// Every detail field is overwritten, so the dialog shows nothing left
							// over from an earlier track.
							owner.trackTitle = item.title;
							owner.trackArtist = "";
							owner.trackAlbum = "";
							owner.trackYear = "";
							owner.trackShoutcast = "";
							owner.trackDescription = item.description;

							owner.updateTrackInfoViews();
							
							// Set before showDialog so the dialog sees the flag already true.
							owner.showingTrackInfo = true;
							owner.showDialog(2);
						}
    };
