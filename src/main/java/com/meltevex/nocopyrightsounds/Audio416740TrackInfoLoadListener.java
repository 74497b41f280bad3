/*
 * Routes HtmlLoadTask outcomes for one AudioItem to Audio416740: success calls showTrackInfo with
 * that item, and an error may only update lastBadHtml.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Load listener bound to one item; a successful load shows that item's track info.
 */
final class Audio416740TrackInfoLoadListener implements HtmlLoadTask.LoadListener {
    final Audio416740 owner;
    final AudioItem item;

    Audio416740TrackInfoLoadListener(Audio416740 audio416740, AudioItem audioItem) {
        this.owner = audio416740;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int resultCode) {
        switch (resultCode) {
        // Only result codes -3 and -1 keep the stream URL; other errors are ignored.
        case -3:
        case -1:
            // Case -3 has no statement of its own and falls through to this assignment; as the
            // last case it needs no break.
            owner.lastBadHtml = url;
        }
    }
}
