/*
 * Passes each track-info update to audio.showTrackInfo together with the item captured at
 * construction. It records the string of a failed download in lastBadHtml.
 */
package com.mivorio.dev731714.app796868;

				/**
				 * {@link TrackInfoListener} that passes loaded track information on to the activity.
				 */
			final class Audio622069TrackInfoDownloadListener implements TrackInfoListener{
				final Audio622069 audio;
				final AudioItem item;

				Audio622069TrackInfoDownloadListener(Audio622069 audio,AudioItem item){
					super();
					this.audio=audio;
					this.item=item;
				}

				/* @see TrackInfoListener#onTrackInfoUpdated(StreamMetadata) */
				@Override
				public final void onTrackInfoUpdated(StreamMetadata trackInfo){
					audio.showTrackInfo(item,trackInfo);
				}

				public final void onDownloadFailed(String html,int error){
					// Only codes -3 and -1 are recorded; any other code leaves lastBadHtml
					// unchanged.
					if(error==-3||error == -1){
						audio.lastBadHtml=html;
					}
				}
			}
