/*
 * Handles one request per intent on the IntentService worker thread. open() opens the track's
 * source, and save() copies it into external storage and registers it in MediaStore. The resulting
 * row is then set as the default sound of the requested type. The intent carries the AudioItem,
 * its asset folder and the RingtoneManager type. Every outcome ends in a single local broadcast
 * whose action is RINGTONE_SET or ERROR.
 */
package com.meltevex.nocopyrightsounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the default ringtone (type 1), notification sound (2) or alarm sound (4): it
 * copies the track to the public folder of that type on external storage, registers the copy in
 * MediaStore and makes it the default. Broadcasts RINGTONE_SET when done, ERROR on failure.
 */
public class SetRingtoneService extends IntentService
{
	static final String PREFIX = "com.meltevex.nocopyrightsounds.SetRingtoneService.";
	static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Stays ERROR unless the default was set, so an unknown type, a null MediaStore row and
		// any caught exception all broadcast ERROR.
		String result = ERROR;
		try
		{
			AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
			// An intent without the extra gives 0, which getDirectory maps to null.
			int type = intent.getIntExtra(RINGTONE_TYPE, 0);
			String directory = getDirectory(type);
			if(directory != null)
			{
				// The copy is named after the uri's last path segment, so "music/track.mp3"
				// becomes "track.mp3". A null item fails here with an exception that the catch
				// below reports as ERROR.
				Uri uri = save(open(item, intent.getStringExtra(AUDIO_FOLDER)), directory, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
				if(uri != null)
				{
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					result = RINGTONE_SET;
				}
			}
		}
		catch(IOException | RuntimeException e)
		{
			Log.w(TAG, "Unable to set the sound", e);
		}
		Intent done = new Intent(result);
		// The broadcast carries the default category, so a receiver's filter must list that
		// category too in order to match.
		done.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/** @return the public folder for a sound of the type, null for a type other than 1, 2 or 4 */
	private static String getDirectory(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Opens the track: an asset at folder + "/" + uri (the uri alone when there is no folder), a
	 * path or file: uri from its file, anything else from its URL.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		Uri uri = Uri.parse(item.uri);
		if(item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		// A bare absolute path such as "/sdcard/a.mp3" is read as a file, and a file: uri is read
		// from its path.
		if(item.uri.startsWith("/"))
			return new FileInputStream(item.uri);
		if("file".equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		// Everything else, http(s) included, goes through URL; a string that URL cannot parse
		// throws MalformedURLException, which is an IOException.
		return new URL(item.uri).openStream();
	}

	/**
	 * Copies the track into the public folder as a file of the name and registers it in MediaStore
	 * as a sound of the type. From Android 10 on MediaStore places the file, which is then written
	 * through its row; before, the file is written and its path registered.
	 *
	 * @return the MediaStore row of the copy
	 */
	private Uri save(InputStream in, String directory, String name, String title, int type) throws IOException
	{
		try
		{
			ContentResolver resolver = getContentResolver();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			// A null or empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// For the three types getDirectory accepts, exactly one of these flags is true,
			// matching the requested type.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// On Android 10 and later MediaStore places the file by DISPLAY_NAME and
			// RELATIVE_PATH. The row is inserted first, and the data is then written through it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// A null row skips the copy and is returned as null, which onHandleIntent reports
				// as ERROR.
				if(uri != null)
					copy(in, resolver.openOutputStream(uri));
				return uri;
			}
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			// Creates the public folder when it is missing; a path that exists but is not a folder
			// also fails here.
			if(!folder.isDirectory() && !folder.mkdirs())
				throw new IOException("Unable to create " + folder);
			File file = new File(folder, name);
			// An existing file of the same name is overwritten.
			copy(in, new FileOutputStream(file));
			String path = file.getAbsolutePath();
			values.put(MediaStore.MediaColumns.DATA, path);
			// Read after copy() has closed the output stream, so the size is the full copied
			// length.
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			// An earlier copy of the same file is registered afresh.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			return resolver.insert(table, values);
		}
		finally
		{
			// Closes the source whether or not the copy succeeded; the output stream is closed by
			// copy().
			in.close();
		}
	}

	/** Copies everything from in to out and closes out. */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
		}
		finally
		{
			// Closed even when a read or write fails, so callers only have to close the input
			// stream.
			out.close();
		}
	}
}
