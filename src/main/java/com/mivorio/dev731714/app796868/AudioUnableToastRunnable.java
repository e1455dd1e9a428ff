/*
 * Closes dialog 3 on the given Audio622041 and shows a long toast that track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class AudioUnableToastRunnable
implements Runnable {
  
  final Audio622041 audio;
  
  AudioUnableToastRunnable(final Audio622041 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
