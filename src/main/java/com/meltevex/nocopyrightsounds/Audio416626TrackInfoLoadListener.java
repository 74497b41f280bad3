/*
 * Routes an HtmlLoadTask outcome for one AudioItem to Audio416626: success goes to showTrackInfo
 * with that item, and errors can only update lastBadHtml, never show anything.
 */
package com.meltevex.nocopyrightsounds;

final class Audio416626TrackInfoLoadListener
		implements HtmlLoadTask.LoadListener
{
	final Audio416626 owner;
	final AudioItem item;

	Audio416626TrackInfoLoadListener(Audio416626 paramAudio, AudioItem audioItem) {
		owner = paramAudio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only codes -3 and -1 keep their message in lastBadHtml. Other errors are dropped.
		if (responseCode == -3 || responseCode == -1)
			owner.lastBadHtml = errorMessage;
	}
}
