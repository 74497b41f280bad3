package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio416731 owner;
    TrackInfoErrorRunnable(Audio416731 owner) {
        this.owner = owner;
    }
    
    /**
     * Must run on the UI thread. It closes the progress dialog and uses owner as the toast's Context.
     */
    public final void run() {
        owner.removeDialog(Audio416731.DIALOG_PROGRESS);
        Toast.makeText(owner, 
                R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
