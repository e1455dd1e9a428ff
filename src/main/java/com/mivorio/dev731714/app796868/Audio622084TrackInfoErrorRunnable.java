/*
 * Runnable that removes dialog 3 of Audio622084, then shows a long unable_to_get_track_info toast
 * in place of any track info dialog.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622084TrackInfoErrorRunnable
  implements Runnable
{

   Audio622084TrackInfoErrorRunnable(Audio622084 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio622084 activity;
}
