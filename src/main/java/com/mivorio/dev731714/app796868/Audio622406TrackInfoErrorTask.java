/*
 * Closes the dialog with id 3 and shows a long toast saying track info could not be fetched; it
 * runs on the UI thread.
 */
package com.mivorio.dev731714.app796868;

import android.widget.Toast;

final class Audio622406TrackInfoErrorTask implements Runnable {
  final Audio622406 owner;
  Audio622406TrackInfoErrorTask(Audio622406 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
