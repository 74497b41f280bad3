/*
 * Receives a tag-read result for one AudioItem and applies it to Audio416749 before showing dialog
 * 2.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Shows the track info dialog for one item, combining the fetched info with the item's own title
 * and description.
 */
final class Audio416749TrackInfoCallback
    implements TrackInfoListener {
  final com.meltevex.nocopyrightsounds.Audio416749 outer;
  final com.meltevex.nocopyrightsounds.AudioItem item;
  
  Audio416749TrackInfoCallback (com.meltevex.nocopyrightsounds.Audio416749 outer,
                              com.meltevex.nocopyrightsounds.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo (final TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    // The title is always the item's; only artist, album and year are taken from the TrackInfo.
    outer.trackInfoTitle = item.title;
    if (info != null) {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    } else {
      // With no info, the fields are set to empty strings so values from an earlier track aren't
      // shown.
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Blanked on every call, whatever the result holds.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Raised before showDialog, so the flag is true once dialog 2 is requested.
    outer.trackInfoShowing = true;
    outer.showDialog(2);
  }
}
