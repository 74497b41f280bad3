/*
 * Sits between an HtmlLoadTask and Audio416749 for a single AudioItem fixed at construction, so
 * each load's outcome is tied to the item it was started for; errors never show anything and can
 * only update lastBadHtml.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Load listener for one AudioItem that hands a successful result on to Audio416749.showTrackInfo.
 */
final class Audio416749TrackInfoLoadListener
    implements HtmlLoadTask.LoadListener {
  final com.meltevex.nocopyrightsounds.Audio416749 outer;
  final com.meltevex.nocopyrightsounds.AudioItem item;
  
  Audio416749TrackInfoLoadListener (com.meltevex.nocopyrightsounds.Audio416749 outer,
                              com.meltevex.nocopyrightsounds.AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onLoaded (final com.meltevex.nocopyrightsounds.StreamInfo result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError (final String content, final int error) {
    // Only error codes -3 and -1 keep the content in lastBadHtml; any other error is dropped here.
    if (error == -3 ||
        error == -1) {
      outer.lastBadHtml = content;
    }
  }
}
