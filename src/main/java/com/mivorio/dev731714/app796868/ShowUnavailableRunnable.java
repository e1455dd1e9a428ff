/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

	final class ShowUnavailableRunnable implements Runnable {
		Audio622368 outer;

		ShowUnavailableRunnable(Audio622368 activity) {
			this.outer = activity;
		}
		
		@Override
		public void run() {
			outer.removeDialog(3);
			Toast.makeText(outer, com.mivorio.dev731714.app796868.R.string.unable_to_get_track_info,
	        		Toast.LENGTH_LONG).show();
		}
	}
