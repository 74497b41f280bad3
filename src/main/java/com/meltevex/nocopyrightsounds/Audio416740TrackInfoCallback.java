package com.meltevex.nocopyrightsounds;

/**
 * Closes dialog 3 and opens dialog 2 filled with the item's details and any fetched track info.
 */
final class Audio416740TrackInfoCallback implements TrackInfoListener {
    final /* synthetic */ Audio416740 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio416740TrackInfoCallback(Audio416740 audio416740, AudioItem audioItem) {
        this.this$0 = audio416740;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // Null info still opens the dialog, with artist, album and year blank.
        if (info != null) {
            this.this$0.trackArtist = info.artist;
            this.this$0.trackAlbum = info.album;
            this.this$0.trackYear = info.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // The fields are set before showDialog so the dialog shows the new values.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
