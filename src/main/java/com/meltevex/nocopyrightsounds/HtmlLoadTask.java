/*
 * Fetches the status page that sits beside a stream URL, parses its comma-separated fields into a
 * StreamInfo in the background and delivers it on the main thread. doInBackground records a
 * failure in error through fail(), which also returns an empty StreamInfo. onPostExecute then
 * calls onError before onLoaded, so the listener always gets onLoaded, preceded by onError only
 * after a failure.
 */
package com.meltevex.nocopyrightsounds;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast 7.html page at the stream's host and port.
 * The page's body is "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle".
 */
final class HtmlLoadTask extends AsyncTask<String, Void, StreamInfo>
{
	/**
	 * Receives the result on the main thread.
	 */
	interface LoadListener
	{
		/** @param info the stream's status, or StreamInfo.empty() after a failure */
		void onLoaded(StreamInfo info);

		/**
		 * Called before onLoaded when the status could not be read.
		 *
		 * @param url the stream's URL the task was given
		 * @param code -1: no http(s) URL; -2: the page could not be fetched; -3: the page is no 7.html
		 */
		void onError(String url, int code);
	}

	private static final int ERROR_BAD_URL = -1;
	private static final int ERROR_IO = -2;
	private static final int ERROR_PARSE = -3;

	private final LoadListener listener;
	private String url;
	/**
	 * Stays 0 unless fail() stores one of the negative codes; onPostExecute reads it to decide
	 * whether to report an error.
	 */
	private int error;

	HtmlLoadTask(LoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... params)
	{
		url = params[0];
		URL page;
		try
		{
			URL stream = new URL(url);
			if(!"http".equals(stream.getProtocol()) && !"https".equals(stream.getProtocol()))
				return fail(ERROR_BAD_URL);
			// Keeps the stream's scheme, host and port but replaces its path and query. A URL
			// without an explicit port gives -1 here, which makes the new URL use the scheme's
			// default port.
			page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		}
		catch(MalformedURLException e)
		{
			return fail(ERROR_BAD_URL);
		}
		String html;
		try
		{
			html = read(page);
		}
		catch(IOException e)
		{
			return fail(ERROR_IO);
		}
		// Strips every tag, then splits into at most seven parts so that commas in the song title
		// survive: "<body>3,1,10,100,5,128,A, B</body>" gives a last field of "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return fail(ERROR_PARSE);
		try
		{
			return new StreamInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
					Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
		}
		catch(NumberFormatException e)
		{
			return fail(ERROR_PARSE);
		}
	}

	private StreamInfo fail(int code)
	{
		error = code;
		return StreamInfo.empty();
	}

	/** SHOUTcast serves the page only to browsers; other clients get the audio stream. */
	private static String read(URL page) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)page.openConnection();
		try
		{
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Each timeout is 15 seconds, so a stalled host ends the task with ERROR_IO instead of
			// blocking indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Any status other than 200 becomes an IOException, which doInBackground reports as
			// ERROR_IO.
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try(InputStream in = connection.getInputStream())
			{
				for(int n; (n = in.read(buffer)) != -1; )
					out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(StreamInfo info)
	{
		if(error != 0)
			listener.onError(url, error);
		listener.onLoaded(info);
	}
}
