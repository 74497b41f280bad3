/*
 * Carries an HtmlLoadTask's outcome for one AudioItem back to Audio375877: a loaded StreamInfo
 * goes to onTrackInfoLoaded together with that item, while an error can at most keep the URL.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Bound to a single item, so the loaded info is always paired with that item.
 */
final class Audio375877TrackInfoLoadListener implements HtmlLoadTask.LoadListener {
    final Audio375877 audio;
    final AudioItem item;

    Audio375877TrackInfoLoadListener(Audio375877 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL in lastTrackUrl; any other error is dropped with no
        // further action.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastTrackUrl = url;
        }
    }
}
