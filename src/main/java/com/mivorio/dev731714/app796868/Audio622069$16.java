package com.mivorio.dev731714.app796868;

				/**
				 * {@link TrackLoader.DownloadListener} that passes loaded track information on to the activity.
				 */
			final class Audio622069$16 implements TrackLoader.DownloadListener{
				final Audio622069 audio;
				final AudioItem item;

				Audio622069$16(Audio622069 audio,AudioItem item){
					super();
					this.audio=audio;
					this.item=item;
				}

				/* @see TrackLoader.DownloadListener#onTrackInfoLoaded(TrackInfo2) */
				@Override
				public final void onTrackInfoLoaded(TrackInfo2 trackInfo){
					Audio622069.access$3300(audio,item,trackInfo);
				}

				/* @see TrackLoader.DownloadListener#onError(String,int) */
				@Override
				public final void onError(String html,int error){
					// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every
					// other error is ignored here.
					if(error==-3||error == -1){
						audio.lastBadHtml=html;
					}
				}
			}
