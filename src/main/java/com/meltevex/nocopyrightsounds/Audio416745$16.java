package com.meltevex.nocopyrightsounds;

final class Audio416745$16 implements HtmlLoadTask.LoadListener
{
    final Audio416745 audio;
    final AudioItem audioItem;

    Audio416745$16(Audio416745 audio,AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo streamInfo)
    {
        Audio416745.access$2900(audio, audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int errCode)
    {
        // Only these two codes keep the page. Any other code leaves lastBadHtml as it was.
        if (errCode == -3 || errCode == -1)
        {
            audio.lastBadHtml = html;
        }
    }
}
