/*
 * Applies a StreamMetadata update to Audio622015. Dialog 3 is removed, trackInfoTask cleared and
 * the track fields filled from the item and the update, then the scroll offset is reset and dialog
 * 2 shown.
 */
package com.mivorio.dev731714.app796868;

final class Audio622015TrackInfoLoadedListener implements TrackInfoListener {
				    	final Audio622015 owner;
				    	final AudioItem item;

				        Audio622015TrackInfoLoadedListener(Audio622015 owner, AudioItem item) {
				        	this.owner = owner;
				        	this.item = item;
				        }

						@Override
						public final void onTrackInfoUpdated(StreamMetadata info) {
			                owner.removeDialog(3);
							owner.trackInfoTask = null;
							
							owner.trackInfoTitle = item.title;
							// With a null update, artist, album and year become empty strings, and
							// shoutcast is emptied in both cases.
							if (info != null) {
								owner.trackInfoArtist = info.artist;
								owner.trackInfoAlbum = info.album;
								owner.trackInfoYear = info.year;
							} else {
								owner.trackInfoArtist = "";
								owner.trackInfoAlbum = "";
								owner.trackInfoYear = "";
							}
							owner.trackInfoShoutcast = "";
							owner.trackInfoDescription = item.description;
							
							owner.trackInfoScrollY = 0;

							owner.showingTrackInfo = true;
							owner.trackInfoItem = null;
							owner.showDialog(2);
						}
    };
