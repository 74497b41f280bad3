package com.meltevex.nocopyrightsounds;

/**
 * Shows the item's own title and description with no fetched metadata.
 */
final class Audio416740ShowTrackInfoRunnable implements Runnable {
    final /* synthetic */ Audio416740 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio416740ShowTrackInfoRunnable(Audio416740 audio416740, AudioItem audioItem) {
        this.this$0 = audio416740;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // clearTrackInfo runs before the fields are set, so it cannot wipe them.
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
