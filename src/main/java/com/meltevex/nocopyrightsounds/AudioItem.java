/*
 * Holds one playlist track and carries it between components as a Parcelable. Identity is uri plus
 * title, checked by isSameTrack, and the shared EMPTY item stands for no track and matches nothing
 * but itself. The type decides where the player reads the track from, and the uri decides whether
 * it can be shared. The parcel constructor and writeToParcel must keep the same field order.
 */
package com.meltevex.nocopyrightsounds;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri, relative to the playlist's folder for assets), its
 * kind and the texts shown and shared for it.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Compared by reference: another item with the same empty texts is still not the empty one.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	private AudioItem(Parcel in)
	{
		// Reads fields in exactly the order writeToParcel writes them; changing one order without
		// the other shifts every field.
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		uri = in.readString();
		// valueOf throws on a name that is not a TrackType constant, so both sides of the parcel
		// need the same enum.
		type = TrackType.valueOf(in.readString());
	}

	/** The shared stand-in for "no track": it is never the same track as a real item. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** True when both are items of the same track; false when either is null. */
	public static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		return a != null && a.isSameTrack(b);
	}

	/** Same uri and title; the empty item matches only itself. */
	public boolean isSameTrack(AudioItem other)
	{
		if(other == this)
			return true;
		// TextUtils.equals treats two nulls as equal, so two items with null uri and null title
		// match each other, though never EMPTY.
		return other != null && this != EMPTY && other != EMPTY && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	/** A file bundled in the playlist's asset folder. */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** A file or stream on the network. */
	public boolean isRemote()
	{
		return type == TrackType.URL || type == TrackType.LIVE;
	}

	/** The uri is a web address, so it can go into share text. */
	public boolean hasShareableUri()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(uri);
		// The type must be set before parcelling, because name() is called on it.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
