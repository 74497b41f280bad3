/*
 * Runs when a track-info lookup for Audio375877 fails, giving the user a message in place of the
 * track-info dialog; the activity itself serves as the toast's Context.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class Audio375877TrackInfoErrorRunnable implements Runnable {
    final Audio375877 audio;

    Audio375877TrackInfoErrorRunnable(Audio375877 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a toast is shown. Track-info fields,
        // showingTrackInfo and the updater are left untouched.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
