/*
 * Ends a failed track info request on Audio622053: it removes dialog 3 and then shows the
 * unable_to_get_track_info message as a toast.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622053TrackInfoErrorRunnable
  implements Runnable
{
  final Audio622053 audio;

  Audio622053TrackInfoErrorRunnable(Audio622053 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG; dialog 3 closes first.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
