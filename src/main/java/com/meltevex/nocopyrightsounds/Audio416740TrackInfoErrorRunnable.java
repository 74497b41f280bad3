/*
 * Runs when a track-info lookup for Audio416740 fails; the toast uses the activity as its Context
 * and leaves every track field as it was.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio416740TrackInfoErrorRunnable implements Runnable {
    final Audio416740 owner;

    Audio416740TrackInfoErrorRunnable(Audio416740 audio416740) {
        this.owner = audio416740;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
