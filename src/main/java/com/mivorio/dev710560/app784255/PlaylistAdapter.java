/*
 * Shows a Playlist in a RecyclerView. getItemCount and getItem read through the playlist field,
 * and setPlaylist swaps that field and redraws the list. Each TrackHolder inflates rowLayout,
 * keeps its three views and registers itself for taps and context menus. It passes its adapter
 * position to the two listeners given to the constructor. During binding, the playlist's current
 * index decides which row shows the mark.
 */
package com.mivorio.dev710560.app784255;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's track rows: title, description and a mark on the current track. A tap goes to the
 * click listener and a long press builds the row's context menu through the menu listener, each
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	private final LayoutInflater inflater;
	/**
	 * The layout must hold row_title and row_description as TextViews and a row_current_mark view,
	 * because TrackHolder looks them up by these ids and onBindViewHolder uses all three.
	 */
	private final int rowLayout;
	/**
	 * May be null: getItem then returns null and getItemCount returns 0, so the list is empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(TrackClickListener clickListener, TrackMenuListener menuListener, Context context,
			Playlist playlist, int rowLayout) {
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, since the new list can differ in length, in content and in which
		// index is current.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
		// the layout params.
		return new TrackHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		// RecyclerView binds only positions below getItemCount, so playlist is not null when this
		// runs.
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// INVISIBLE, unlike GONE, keeps the mark's space in the layout, so the text of marked and
		// unmarked rows starts at the same place.
		holder.mark.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
	}

	class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final View mark;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			mark = row.findViewById(R.id.row_current_mark);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's data has
			// changed but is not laid out yet, and the listener receives that value as it is.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			// The menu is built afresh on each long press, so the listener can choose its items
			// for the row's current position.
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
