/*
 * Opens an audio source with MediaMetadataRetriever on a background thread, reads its artist,
 * album and year into a TrackInfo and passes it to the listener on the main thread. readTags and
 * release also work with a retriever opened elsewhere.
 */
package com.meltevex.nocopyrightsounds;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an audio file given by an http(s) URL or a file path.
 */
final class MetadataTask extends AsyncTask<String, Void, TrackInfo>
{
	private final TrackInfoListener listener;

	MetadataTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			String scheme = Uri.parse(params[0]).getScheme();
			// Remote sources use the overload that takes request headers, here with none; anything
			// else is opened as a local path.
			if("http".equals(scheme) || "https".equals(scheme))
				retriever.setDataSource(params[0], new HashMap<String, String>());
			else
				retriever.setDataSource(params[0]);
			return readTags(retriever);
		}
		catch(RuntimeException e)
		{
			// A source the retriever cannot open or read reaches the listener as null instead of a
			// TrackInfo.
			return null;
		}
		finally
		{
			// Runs on every path, including the null return, so the retriever is always released.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	/** @return the tags of the retriever's data source */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch(IOException e)
		{
			// Nothing is left to free.
		}
	}
}
