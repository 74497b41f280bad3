/*
 * Reads the tags of one asset off the main thread and hands the result to a TrackInfoListener on
 * the main thread, as AsyncTask runs doInBackground and onPostExecute that way. Only the first
 * descriptor given to execute is used. Any RuntimeException while setting the source or reading
 * tags becomes a null result, which the listeners show as blank fields. The finally block runs on
 * success and failure alike, so neither the retriever nor the descriptor outlives the call.
 */
package com.meltevex.nocopyrightsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset through its AssetFileDescriptor, which it
 * closes.
 */
final class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
{
	private final TrackInfoListener listener;

	AssetInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return MetadataTask.readTags(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			MetadataTask.release(retriever);
			try
			{
				descriptor.close();
			}
			catch(IOException e)
			{
				// Already closed.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
