/*
 * Runnable that removes dialog 3 of Audio622100 and reports by toast that track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622100TrackInfoErrorRunnable implements Runnable {
  final Audio622100 audio;

  Audio622100TrackInfoErrorRunnable(Audio622100 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }
}
