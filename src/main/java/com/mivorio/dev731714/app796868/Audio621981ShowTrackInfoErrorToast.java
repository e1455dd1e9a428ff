/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio621981ShowTrackInfoErrorToast
  implements Runnable
{
  private final Audio621981 owner;

  Audio621981ShowTrackInfoErrorToast(Audio621981 paramAudio621981)
  {
    this.owner = paramAudio621981;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
