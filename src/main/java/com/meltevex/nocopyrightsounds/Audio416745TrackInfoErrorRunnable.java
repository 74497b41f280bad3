/*
 * Handles a failed track-info lookup for Audio416745: dialog 3 goes away and a message appears,
 * with no track-info field changed.
 */
package com.meltevex.nocopyrightsounds;

import android.widget.Toast;

final class Audio416745TrackInfoErrorRunnable
    implements Runnable
{

    final Audio416745 audio;

    Audio416745TrackInfoErrorRunnable(Audio416745 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
