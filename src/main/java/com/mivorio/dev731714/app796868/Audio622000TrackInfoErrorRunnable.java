package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622000TrackInfoErrorRunnable implements Runnable {
final Audio622000 this$0;
Audio622000TrackInfoErrorRunnable(Audio622000 audio)
{
  this$0 = audio;
}
@Override
public final void run()
{
  this$0.removeDialog(3); 
  // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
  Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
}
}
