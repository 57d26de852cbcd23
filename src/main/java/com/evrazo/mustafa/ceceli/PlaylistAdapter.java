/*
 * Feeds a Playlist's tracks to a RecyclerView, one row per track showing its title and
 * description. The row count and each row's track come straight from the playlist held here, so a
 * null playlist shows no rows. setPlaylist swaps the playlist and redraws every row. Each bind
 * attaches fresh click and context-menu handlers that report the row's position at the time of the
 * event to the two listeners.
 */
package com.evrazo.mustafa.ceceli;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title and description. A tap on a row and its
 * context menu go to the listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

    public interface ItemClickListener {
        void onRowClicked(int position);
    }

    public interface ContextMenuListener {
        void onBuildContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds the row's two text views, looked up once when the row is inflated so later binds reuse
     * them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Holder(final View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null; the count then reads 0 and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener,
            final ContextMenuListener contextMenuListener, final Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // The whole list changes at once, so every row is rebound.
        notifyDataSetChanged();
    }

    AudioItem getItem(final int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent still supplies
        // its layout params.
        return new Holder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Reads the position when the click happens, not the bound one, so a row that has
                // moved reports where it is now.
                itemClickListener.onRowClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onBuildContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
