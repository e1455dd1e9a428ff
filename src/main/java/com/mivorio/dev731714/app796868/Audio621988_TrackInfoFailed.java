/*
 * Removes the activity's dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621988_TrackInfoFailed
implements
  Runnable
{
  final Audio621988 activity;

  Audio621988_TrackInfoFailed(Audio621988 audio){
    super();
    activity = audio;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
