/*
 * Binds a playlist's tracks to RecyclerView rows and passes taps and long presses to listeners by
 * adapter position. Each bind sets the title, shows or hides the description, and highlights the
 * row when its position is the playlist's current index.
 */
package com.cyrevik.anashedmaherzain;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: the title, the description when there is one, and the
 * current track highlighted. A tap plays the row; a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null; getItemCount then reports 0 rows.
     */
    Playlist playlist;
    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the highlight after the current index changes.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(this.context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // position is below getItemCount, so getItem returns a track.
        AudioItem item = this.playlist.getItem(position);
        holder.title.setText(item.title);
        boolean hasDescription = item.description != null && !item.description.isEmpty();
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no room for it.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        if (this.playlist.isCurrentIndex(position)) {
            holder.itemView.setBackgroundColor(this.context.getResources().getColor(R.color.row_current));
        } else {
            // Resets the background, because a recycled holder may still show the highlight from
            // another row.
            holder.itemView.setBackgroundResource(0);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.row_title);
            this.description = view.findViewById(R.id.row_description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so it follows changes made after the row was
            // bound.
            PlaylistAdapter.this.clickListener.onItemClick(this.getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            PlaylistAdapter.this.menuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
        }
    }
}
