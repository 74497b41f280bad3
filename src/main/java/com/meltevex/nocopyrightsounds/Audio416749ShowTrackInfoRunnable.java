/*
 * Builds Audio416749's track info from the AudioItem alone, with no lookup: dialog 3 is removed,
 * the fields are refilled and trackInfoShowing is raised before dialog 2 is requested.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Shows the track info dialog using only the item's title and description, with every other field
 * empty.
 */
final class Audio416749ShowTrackInfoRunnable
    implements Runnable {
  final com.meltevex.nocopyrightsounds.Audio416749 outer;
  final com.meltevex.nocopyrightsounds.AudioItem item;
  
  Audio416749ShowTrackInfoRunnable (com.meltevex.nocopyrightsounds.Audio416749 outer,
                               com.meltevex.nocopyrightsounds.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run () {
    outer.removeDialog(3);
    // clearTrackInfo runs first, so the assignments after it are the values dialog 2 gets.
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
