/*
 * Removes dialog 3 from Audio622014, then shows a long toast saying the track info could not be
 * got.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622014TrackInfoErrorRunnable implements Runnable {
final Audio622014 audio;
Audio622014TrackInfoErrorRunnable(Audio622014 audio) {
this.audio=audio;
}
@Override
public final void run() {
this.audio.removeDialog(3);
Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
