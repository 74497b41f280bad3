/*
 * Failure counterpart of the track-info callback for Audio416663, run when the lookup gives no
 * result; the activity serves as the toast's Context.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure with a long toast. No track-info dialog follows.
 */
final class Audio416663TrackInfoErrorRunnable implements Runnable {

	final Audio416663	owner;
	
	Audio416663TrackInfoErrorRunnable(Audio416663 audio416663) {
		this.owner = audio416663;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
