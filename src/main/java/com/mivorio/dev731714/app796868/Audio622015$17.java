package com.mivorio.dev731714.app796868;

/**
 * Bound to one AudioItem. Title and description come from the item, and the other details come
 * from info.
 */
final class Audio622015$17 implements TrackInfoListener {
				    	final Audio622015 owner;
				    	final AudioItem item;

				        Audio622015$17(Audio622015 owner, AudioItem item) {
				        	this.owner = owner;
				        	this.item = item;
				        }

						@Override
						public final void onTrackInfo(TrackInfo info) {
			                owner.removeDialog(3);
							owner.stopTrackInfoTimer();
							
							owner.trackTitle = item.title;
							// With null info, artist, album and year are cleared, so no values
							// from an earlier track remain.
							if (info != null) {
								owner.trackArtist = info.artist;
								owner.trackAlbum = info.album;
								owner.trackYear = info.year;
							} else {
								owner.trackArtist = "";
								owner.trackAlbum = "";
								owner.trackYear = "";
							}
							owner.trackShoutcast = "";
							owner.trackDescription = item.description;
							
							owner.updateTrackInfoViews();

							// Set before showDialog so the dialog sees the flag already true.
							owner.showingTrackInfo = true;
							owner.hideTrackInfo();
							owner.showDialog(2);
						}
    };
