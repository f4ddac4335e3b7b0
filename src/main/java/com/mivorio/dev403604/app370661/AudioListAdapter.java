/*
 * Holds a Playlist reference that setPlaylist swaps, redrawing every row; with no playlist the
 * list is empty. Row listeners are attached once per holder and read the holder's current adapter
 * position when the event fires, so a recycled row reports the index it shows now.
 */
package com.mivorio.dev403604.app370661;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The tracks of a playlist, a row each with title and description; the current track is marked.
 * A tap plays the track, a long press opens its context menu.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackViewHolder> {

    interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    static final class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    AudioListAdapter(Context context, OnTrackClickListener clickListener,
                     TrackContextMenuListener contextMenuListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns an Object rather than an AudioItem, or null when no playlist is set.
     */
    Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(
                inflater.inflate(android.R.layout.simple_list_item_activated_2, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed or the
                // data changed before the next layout, and that -1 reaches the listener unchanged.
                clickListener.onTrackClicked(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // This assumes a playlist is set; without one getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        // An untitled track shows its path, so an empty title still gives the row some text.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.path);
        holder.description.setText(item.description);
        // The activated state drives the highlight of the simple_list_item_activated_2 layout; a
        // change of current index shows only once the row is rebound.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
