/*
 * Adapts a Playlist to a RecyclerView of TextView rows, reading each row's title and current flag
 * from the playlist at bind time. setPlaylist swaps the list and redraws every row. getItemCount
 * and getItem treat a null playlist as empty, so onBindViewHolder is only reached for positions
 * below that count. Each ViewHolder registers itself for clicks and context menus on its row and
 * passes the adapter position to the listener the adapter was built with.
 */
package com.valvifen.head.sound;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track is shown in bold. A tap
 * goes to the ItemClickListener, a long press builds the row's context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Null means no rows; setPlaylist replaces it wholesale.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Notifies for the whole list, since the new playlist may differ in size and order;
        // without it the RecyclerView keeps showing the old rows.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for no playlist or for a position the playlist rejects, such as a stale one.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The playlist_item layout's root must be a TextView, or this cast throws
        // ClassCastException.
        return new ViewHolder((TextView) inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        // Both typefaces are set because holders are reused: a row recycled from the current track
        // would otherwise stay bold.
        holder.titleView.setTypeface(playlist.isCurrent(position) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        ViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            titleView.setOnClickListener(this);
            titleView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is -1 (RecyclerView.NO_POSITION) while the row is being removed,
            // so listeners may receive -1.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
