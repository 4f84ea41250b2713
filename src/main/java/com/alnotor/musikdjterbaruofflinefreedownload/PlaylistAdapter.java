/*
 * Binds a Playlist to a RecyclerView: getItemCount and getItem read through the held playlist, and
 * onBindViewHolder fills each row's two text views, showing the current index in bold and as the
 * activated state. Listeners are attached once per holder in onCreateViewHolder and read the
 * holder's adapter position at event time, so a recycled row reports its present position.
 * setPlaylist swaps the source and rebinds every row.
 */
package com.alnotor.musikdjterbaruofflinefreedownload;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. Clicks and context
 * menus of a row go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it needs TextViews with ids android.R.id.text1 and
     * android.R.id.text2, because ViewHolder looks them up and binding calls setText on both.
     */
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it; null counts as an empty list, because getItemCount
     * then returns 0.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context,
                           ItemClickListener clickListener,
                           ContextMenuListener menuListener,
                           Playlist playlist,
                           int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist may change every position, so all rows are rebound rather than single
        // changes being reported.
        notifyDataSetChanged();
    }

    /**
     * null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row layout's layout params are applied.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured here, because the holder
                // is reused for other positions; it can be RecyclerView.NO_POSITION (-1) during a
                // pending layout, and that value is passed on unchanged.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Same as the click listener: the position is read when the menu opens, and it may
                // be NO_POSITION.
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null-checked here; rows are bound only for positions below getItemCount,
        // which is 0 while playlist is null.
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item != null ? item.title : null);
        // The typeface is set in both cases because a recycled row may still be bold from its
        // previous position.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        // Activated is set true or false on every bind, so a state-list background in the row
        // layout can mark the current track, and a recycled row drops the mark.
        holder.itemView.setActivated(current);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(android.R.id.text1);
            description = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
