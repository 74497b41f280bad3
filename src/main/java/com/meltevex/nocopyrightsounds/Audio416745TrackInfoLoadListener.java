/*
 * Connects an HtmlLoadTask for one AudioItem to Audio416745: a loaded StreamInfo goes to
 * showTrackInfo with that item, and errors reach only lastBadHtml.
 */
package com.meltevex.nocopyrightsounds;

final class Audio416745TrackInfoLoadListener implements HtmlLoadTask.LoadListener
{
    final Audio416745 audio;
    final AudioItem audioItem;

    Audio416745TrackInfoLoadListener(Audio416745 audio,AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        audio.showTrackInfo(audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only these two codes keep the stream URL. Any other code leaves lastBadHtml as it was.
        if (errCode == -3 || errCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
