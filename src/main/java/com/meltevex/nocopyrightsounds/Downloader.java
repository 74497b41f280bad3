/*
 * Copies one HTTP response body into a file, checking the response first and reporting progress as
 * it goes. The status code and content type are checked before the file is opened; then the
 * listener gets the total and gives its report interval. The body is copied in 16 KiB chunks, and
 * onProgress is asked at each interval boundary and once at the end; either call can stop the
 * copy. The finished flag decides in the inner finally whether the file stays, and the streams and
 * connection close in nested finally blocks even when something throws.
 */
package com.meltevex.nocopyrightsounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file, reporting progress to a {@link ProgressListener}.
 */
public final class Downloader {

	public interface ProgressListener {
		/**
		 * Bytes between two progress reports; asked once the total is set.
		 */
		int getReportInterval();

		/**
		 * The length of the download, 0 when the server does not tell.
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long progressBytes);
	}

	/**
	 * Returns false when the listener stopped the download. An answer other than 2xx, or of a type
	 * in unacceptableMimeTypes, throws an IOException before anything is written. A stopped or
	 * failed download leaves no file behind.
	 */
	public static boolean download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			// Connecting must finish within 15 s, and reading may go at most 30 s without data.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request; a failure up to this point leaves no file.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("Download of " + fromUri + " failed: " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// "text/html; charset=utf-8" counts as "text/html"
				String mimeType = contentType.split(";")[0].trim();
				for (String refused : unacceptableMimeTypes) {
					if (refused.equalsIgnoreCase(mimeType)) {
						throw new IOException("Download of " + fromUri + " refused: its type is " + mimeType);
					}
				}
			}
			// getContentLength is -1 when the length is unknown, so a missing length becomes 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			// The interval must be above 0, because the loop divides bytes by it.
			int interval = listener.getReportInterval();
			File dir = toFile.getParentFile();
			if (dir != null) {
				// The result of mkdirs is not checked; if the folder cannot be made, opening the
				// file throws.
				dir.mkdirs();
			}
			boolean finished = false;
			InputStream in = connection.getInputStream();
			try {
				OutputStream out = new FileOutputStream(toFile);
				try {
					byte[] buffer = new byte[16384];
					long bytes = 0;
					long nextReport = interval;
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
						bytes += count;
						if (bytes >= nextReport) {
							// Example: with an interval of 100000, a read that brings bytes to
							// 250000 reports once and sets the next report at 300000, so a large
							// read skips boundaries instead of reporting each one.
							nextReport = (bytes / interval + 1) * interval;
							if (listener.onProgress(bytes)) {
								// Returning from inside the try still runs the finally blocks,
								// which delete the partial file because finished is false.
								return false;
							}
						}
					}
					// Asked once more at the end, so a download shorter than the interval can be stopped too.
					if (listener.onProgress(bytes)) {
						return false;
					}
					finished = true;
				} finally {
					out.close();
					if (!finished) {
						// Also reached when a read or write throws, so a broken download leaves no
						// partial file.
						toFile.delete();
					}
				}
			} finally {
				in.close();
			}
			return true;
		} finally {
			connection.disconnect();
		}
	}
}
