/*
 * Handles a failed track-info lookup for Audio416626 with a long message instead of dialog 2; no
 * track-info field is touched.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class Audio416626TrackInfoErrorRunnable
		implements Runnable
{
	final Audio416626 owner;

	Audio416626TrackInfoErrorRunnable(Audio416626 audio416626) {
		owner = audio416626;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
