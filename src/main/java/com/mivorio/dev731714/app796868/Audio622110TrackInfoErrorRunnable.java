/*
 * Runnable for a failed track-info request. It removes dialog 3 from the activity and shows a long
 * unable_to_get_track_info toast in its place.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622110TrackInfoErrorRunnable implements Runnable {
  final Audio622110 activity;

  Audio622110TrackInfoErrorRunnable(Audio622110 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
