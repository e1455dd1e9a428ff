/*
 * Closes dialog 3 and shows a toast with duration 1, the value of Toast.LENGTH_LONG, saying track
 * info could not be fetched.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622121TrackInfoErrorRunnable
  implements Runnable
{
  final Audio622121 audio;
  
  Audio622121TrackInfoErrorRunnable(Audio622121 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
