/*
 * Sits between an HtmlLoadTask and Audio416663: a loaded StreamInfo is forwarded to showTrackInfo
 * with the bound item, and an error can only change lastBadHtml, never show anything on screen.
 */
package com.meltevex.nocopyrightsounds;

/**
 * Bound to one AudioItem, and forwards the loaded stream info to the owner for that item.
 */
final class Audio416663TrackInfoLoadListener implements HtmlLoadTask.LoadListener {

	final Audio416663	owner;
	final AudioItem audioItem;
	
	Audio416663TrackInfoLoadListener(Audio416663 audio416663, AudioItem audioItem) {
		this.owner     = audio416663;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(StreamInfo streamInfo) {
		owner.showTrackInfo(audioItem, streamInfo);
	}

	@Override
	public final void onError(String extraInfo, int code) {
		// keep the stream URL for these two result codes
		if (code == -3 || code == -1) {
			// Other codes leave lastBadHtml unchanged, so it holds the URL from the most recent
			// -3 or -1.
			owner.lastBadHtml = extraInfo;
		}
	}
}
