/*
 * Runs when a track-info lookup for Audio416749 gives no result; the activity itself is the
 * toast's Context, and the track-info fields and trackInfoShowing stay as they were.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

/**
 * Drops dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio416749TrackInfoErrorRunnable
    implements Runnable {
  final com.meltevex.nocopyrightsounds.Audio416749 outer;

  Audio416749TrackInfoErrorRunnable (com.meltevex.nocopyrightsounds.Audio416749 outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run () {
    outer.removeDialog(3);
    Toast.makeText(outer, com.meltevex.nocopyrightsounds.R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
