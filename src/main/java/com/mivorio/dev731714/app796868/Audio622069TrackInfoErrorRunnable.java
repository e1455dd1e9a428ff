package com.mivorio.dev731714.app796868;

import android.widget.Toast;

				/**
				 * Closes the fetching dialog and reports that the track information could not be obtained.
				 */
			final class Audio622069TrackInfoErrorRunnable implements Runnable{
				final Audio622069 audio;

				Audio622069TrackInfoErrorRunnable(Audio622069 audio){
					super();
					this.audio=audio;
				}

				/* @see Runnable#run() */
				@Override
				public final void run(){
					audio.removeDialog(3);
					// No trackInfo field or showingTrackInfo changes, so no information dialog
					// opens.
					Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
				}
			}
