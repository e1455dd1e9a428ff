/*
 * Fills the owner's track-info fields from the item and the returned StreamMetadata, then opens
 * dialog 2. Dialog 3 is removed and trackInfoTask cleared first. trackInfoItem is cleared only
 * after all the fields and the scroll position are set.
 */
package com.mivorio.dev731714.app796868;

				/**
				 * {@link TrackInfoListener} for displaying track information.
				 */
			final class Audio622069TrackInfoLoadedListener implements TrackInfoListener{
				final Audio622069 audio;
				final AudioItem item;

				Audio622069TrackInfoLoadedListener(Audio622069 audio,AudioItem item){
					super();
					this.audio=audio;
					this.item=item;
				}

				/* @see TrackInfoListener#onTrackInfoUpdated(StreamMetadata) */
				@Override
				public final void onTrackInfoUpdated(StreamMetadata trackInfo){
					audio.removeDialog(3);
					audio.trackInfoTask=null;
					audio.trackInfoTitle=item.title;
					// A null trackInfo blanks artist, album and year, just as the fallback
					// runnable does.
					if(trackInfo!=null){
						audio.trackInfoArtist=trackInfo.artist;
						audio.trackInfoAlbum=trackInfo.album;
						audio.trackInfoYear=trackInfo.year;
					}else{
						audio.trackInfoArtist="";
						audio.trackInfoAlbum="";
						audio.trackInfoYear="";
					}
					audio.trackInfoShoutcast="";
					audio.trackInfoDescription=item.description;
					audio.trackInfoScrollY=0;
					audio.showingTrackInfo=true;
					audio.trackInfoItem=null;
					audio.showDialog(2);
				}
			}
