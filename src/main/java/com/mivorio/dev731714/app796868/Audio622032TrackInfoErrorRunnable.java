/*
 * Runnable that removes dialog 3 from the held Audio622032 and shows a long toast saying track
 * info could not be obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622032TrackInfoErrorRunnable implements Runnable
{
  final Audio622032 owner;
  
  Audio622032TrackInfoErrorRunnable(Audio622032 owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
