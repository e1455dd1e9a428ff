/*
 * Removes dialog 3 and shows a long toast reporting that the track info could not be got.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622015TrackInfoErrorRunnable implements Runnable {
				    	final Audio622015 owner;

				        Audio622015TrackInfoErrorRunnable(Audio622015 owner) {
				        	this.owner = owner;
				        }

						@Override
						public final void run() {
			                // removeDialog also discards the dialog, so a later showDialog(3)
			                // creates it again.
			                owner.removeDialog(3);
							
							Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
    };
