/*
 * Binds a Playlist to RecyclerView rows inflated from the layout given to the constructor. Rows
 * pass clicks and context-menu requests to the two listeners with the adapter position at that
 * moment. Each bind highlights the row whose position equals the playlist's current index. Rows
 * change only when setPlaylist or a notify method is called, so a moved current index shows only
 * after one of them.
 */
package com.ValraDex.SouratAlBaqara;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and marks the current track. A click on a
 * row and its context menu go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		/**
		 * @param position the row's position, or RecyclerView.NO_POSITION
		 */
		void onItemClick(int position);
	}

	public interface ItemContextMenuListener {
		/**
		 * Fill the context menu of the row at the position.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final ImageView mark;
		final TextView title;

		RowHolder(View row) {
			super(row);
			mark = (ImageView) row.findViewById(R.id.current_track_mark);
			title = (TextView) row.findViewById(R.id.track_row_title);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
		Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, which also moves the current-track mark.
		notifyDataSetChanged();
	}

	/**
	 * The item at the position, or null when there is none.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The position is read at click time, not bind time, so it stays right after rows
				// move. It is NO_POSITION while the row is being removed.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// The listener also makes the row long-clickable; the chosen item reaches the screen's
		// onContextItemSelected.
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// A track with no title shows its url instead; for example, title "" and url "a.mp3" shows
		// "a.mp3".
		String title = item != null ? (TextUtils.isEmpty(item.title) ? item.url : item.title) : null;
		holder.title.setText(title);

		// playlist is non-null here, because getItemCount is 0 without one and no row gets bound.
		boolean current = position == playlist.getCurrentIndex();
		// INVISIBLE keeps the mark's space, so titles stay lined up. Mark and background are set
		// on every bind because rows are recycled; otherwise a reused row could keep an old
		// highlight.
		holder.mark.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
		holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : Color.TRANSPARENT);
	}
}
