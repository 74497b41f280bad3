package com.meltevex.nocopyrightsounds;

/**
 * Receives, on the main thread, the tags MetadataTask or AssetInfoTask read.
 */
interface TrackInfoListener
{
	/** @param info the tags, or null if the file could not be read */
	void onTrackInfo(TrackInfo info);
}
