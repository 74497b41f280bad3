package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio416731 owner;
    TrackInfoErrorRunnable(Audio416731 owner) {
        this.owner = owner;
    }
    
    /**
     * Must run on the UI thread. It closes dialog 3 and uses owner as the toast's Context.
     */
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
