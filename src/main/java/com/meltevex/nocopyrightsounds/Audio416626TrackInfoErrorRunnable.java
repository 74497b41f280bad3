package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class Audio416626TrackInfoErrorRunnable
		implements Runnable
{
	final Audio416626 this$0;

	Audio416626TrackInfoErrorRunnable(Audio416626 audio416626) {
		this$0 = audio416626;
	}

	@Override
	public final void run() {
		Audio416626 audio = this$0;
		audio.removeDialog(3);
		// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
