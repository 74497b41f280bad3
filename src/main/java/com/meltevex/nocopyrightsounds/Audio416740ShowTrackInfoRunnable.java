/*
 * Builds Audio416740's track info, held in its trackTitle-style fields, from the AudioItem alone:
 * dialog 3 is removed, artist, album, year and shoutcast are blanked, and dialog 2 is shown.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Shows the item's own title and description with no fetched metadata.
 */
final class Audio416740ShowTrackInfoRunnable implements Runnable {
    final Audio416740 owner;
    final AudioItem item;

    Audio416740ShowTrackInfoRunnable(Audio416740 audio416740, AudioItem audioItem) {
        this.owner = audio416740;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // clearTrackInfo runs before the fields are set, so it cannot wipe them.
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        // Set before showDialog, so the flag is true by the time dialog 2 is requested.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
