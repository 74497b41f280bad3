package com.meltevex.nocopyrightsounds;

final class TrackInfoLoadListener implements HtmlLoadTask.LoadListener {
    final Audio416731 owner;
    final AudioItem item;
    TrackInfoLoadListener(Audio416731 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(String url, int result) {
        // Only results -3 and -1 keep the stream URL on the owner. All other failures are
        // ignored.
        switch (result) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
        }
    }
    
    @Override
    public final void onLoaded(StreamInfo info) {
        owner.showTrackInfo(item, info);
    }
}
