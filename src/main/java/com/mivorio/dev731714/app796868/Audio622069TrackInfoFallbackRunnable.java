package com.mivorio.dev731714.app796868;

				/**
				 * Displays the track information dialog for a track without artist, album and year information.
				 */
			final class Audio622069TrackInfoFallbackRunnable implements Runnable{
				final Audio622069 audio;
				final AudioItem item;

				Audio622069TrackInfoFallbackRunnable(Audio622069 audio,AudioItem item){
					super();
					this.audio=audio;
					this.item=item;
				}

				/* @see Runnable#run() */
				@Override
				public final void run(){
					audio.removeDialog(3);
					audio.trackInfoTask=null;
					audio.trackInfoItem=null;
					audio.trackInfoTitle=item.title;
					// Blanks the same fields as a null StreamMetadata in Audio622069TrackInfoLoadedListener, so no
					// artist, album or year from an earlier track remains.
					audio.trackInfoArtist="";
					audio.trackInfoAlbum="";
					audio.trackInfoYear="";
					audio.trackInfoShoutcast="";
					audio.trackInfoDescription=item.description;
					audio.trackInfoScrollY=0;
					audio.showingTrackInfo=true;
					audio.showDialog(2);
				}
			}
