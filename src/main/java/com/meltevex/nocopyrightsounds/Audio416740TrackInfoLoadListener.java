package com.meltevex.nocopyrightsounds;

/**
 * Load listener bound to one item; a successful load shows that item's track info.
 */
final class Audio416740TrackInfoLoadListener implements HtmlLoadTask.LoadListener {
    final /* synthetic */ Audio416740 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio416740TrackInfoLoadListener(Audio416740 audio416740, AudioItem audioItem) {
        this.this$0 = audio416740;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(StreamInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(String html, int resultCode) {
        switch (resultCode) {
        // Only result codes -3 and -1 keep the stream URL; other errors are ignored.
        case -3:
        case -1:
            this.this$0.lastBadHtml = html;
        }
    }
}
