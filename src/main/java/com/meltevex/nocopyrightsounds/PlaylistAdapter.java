/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. Rows read their track
 * directly from the current playlist, so setPlaylist refreshes every row. The playback state is
 * held by the playlist and shown only on its current row. Each RowHolder forwards taps to the
 * click listener. When a row's context menu opens, the holder lets the screen's listener add its
 * entries, and addTrackEntries then appends the track entries, all with the row position as item
 * id.
 */
package com.meltevex.nocopyrightsounds;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist: each shows its track's title and description, the
 * current row also the playback state. A tap goes to the click listener; the row's context menu
 * holds the screen's entries and then the play and cache entries that apply to the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnTrackMenuListener
	{
		/** Adds the screen's entries (groups 1 to 6) to the row's context menu. */
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnTrackMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null; the adapter then shows no rows and getItem returns null.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// Binding only happens for positions below getItemCount(), which is 0 without a playlist,
		// so item is not null here.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current row shows the state. Other rows hide the view with GONE, so a recycled
		// row drops an old label.
		if(playlist.isCurrentIndex(position))
		{
			holder.state.setText(stateText(playlist.playbackState));
			holder.state.setVisibility(View.VISIBLE);
		}
		else
			holder.state.setVisibility(View.GONE);
	}

	private static int stateText(AudioService.PlaybackState state)
	{
		// Any state other than Preparing, Playing or Paused, including Stopped, reads as stopped.
		switch(state)
		{
			case Preparing:
				return R.string.playback_state_preparing;
			case Playing:
				return R.string.playback_state_playing;
			case Paused:
				return R.string.playback_state_paused;
			default:
				return R.string.playback_state_stopped;
		}
	}

	/**
	 * Adds the groups 11 to 19 that apply to the row, item id = position: download and play,
	 * download, cancel download and delete from cache for remote tracks that are not live; play
	 * (14 for a bundled track, 15 for a stream); pause, stop and restart for the current row of
	 * the list the service holds, which is the list whose state is not Stopped.
	 */
	private void addTrackEntries(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if(item == null)
			return;
		// Only remote tracks that are not live streams get the download and cache entries. For
		// example, a remote episode that is current and Playing gets groups 11, 12, 13, 15, 16,
		// 17, 18 and 19 in that order, while a bundled track that is not current gets only 14.
		boolean downloadable = item.isRemote() && !item.type.isLiveStream();
		if(downloadable)
		{
			menu.add(11, position, ContextMenu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, ContextMenu.NONE, R.string.audio_context_menu_download);
			menu.add(13, position, ContextMenu.NONE, R.string.audio_context_menu_cancel_download);
		}
		menu.add(item.isRemote() ? 15 : 14, position, ContextMenu.NONE, R.string.audio_context_menu_play);
		// Pause appears only while Playing; stop and restart also appear while Paused or
		// Preparing.
		if(playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped)
		{
			if(playlist.playbackState == AudioService.PlaybackState.Playing)
				menu.add(16, position, ContextMenu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, position, ContextMenu.NONE, R.string.audio_context_menu_stop);
			menu.add(18, position, ContextMenu.NONE, R.string.audio_context_menu_restart);
		}
		if(downloadable)
			menu.add(19, position, ContextMenu.NONE, R.string.audio_context_menu_delete_from_cache);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row)
		{
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition() returns RecyclerView.NO_POSITION, which is -1, while the row is
			// being removed or the data has just changed, and that value reaches the listener
			// unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// With NO_POSITION getItem returns null and addTrackEntries adds nothing, although the
			// screen's listener still gets -1.
			int position = getAdapterPosition();
			menuListener.onCreateTrackMenu(menu, position);
			addTrackEntries(menu, position);
		}
	}
}
