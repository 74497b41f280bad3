package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audio416740TrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Audio416740 this$0;

    Audio416740TrackInfoErrorRunnable(Audio416740 audio416740) {
        this.this$0 = audio416740;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
