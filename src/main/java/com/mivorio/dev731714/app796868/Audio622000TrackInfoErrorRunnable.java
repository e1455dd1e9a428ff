/*
 * Reports a failed track info lookup on audio with a toast. No track field is changed and dialog 2
 * is not opened.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622000TrackInfoErrorRunnable implements Runnable {
final Audio622000 audio;
Audio622000TrackInfoErrorRunnable(Audio622000 audio)
{
  this.audio = audio;
}
@Override
public final void run()
{
  audio.removeDialog(3); 
  // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
  Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}
}
