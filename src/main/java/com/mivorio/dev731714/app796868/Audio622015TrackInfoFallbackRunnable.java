/*
 * Clears trackInfoTask and trackInfoItem and copies the item's title and description. It blanks
 * artist, album, year and shoutcast, resets trackInfoScrollY to 0 and shows dialog 2.
 */
package com.mivorio.dev731714.app796868;

final class Audio622015TrackInfoFallbackRunnable implements Runnable {
		// show the track info dialog without further track details
				    	final Audio622015 owner;
				    	final AudioItem item;

				        Audio622015TrackInfoFallbackRunnable(Audio622015 owner, AudioItem item) {
				        	this.owner = owner;
				        	this.item = item;
				        }

						@Override
						public final void run() {
			                owner.removeDialog(3);
							owner.trackInfoTask = null;

							// trackInfoItem is cleared before the fields are set, whereas the
							// loaded listener clears it only after setting them, just before
							// showDialog(2).
							owner.trackInfoItem = null;

							owner.trackInfoTitle = item.title;
							owner.trackInfoArtist = "";
							owner.trackInfoAlbum = "";
							owner.trackInfoYear = "";
							owner.trackInfoShoutcast = "";
							owner.trackInfoDescription = item.description;

							owner.trackInfoScrollY = 0;
							
							owner.showingTrackInfo = true;
							owner.showDialog(2);
						}
    };
