/*
 * Turns a Playlist into RecyclerView rows. Each holder gets its click and context-menu listeners
 * once, at creation. Those listeners read the holder's adapter position when the event fires, so
 * recycled rows report the row they show now. The current-row highlight and the playing icon come
 * from the playlist's current index and its playerState copy, read only while a row is bound.
 */
package com.veltedor.ringtonayam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track. The current track's row is
 * activated and its icon shows whether it plays. A tap calls the TrackClickListener, a long
 * press fills the row's context menu through the TrackMenuListener (item ids are the position).
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clicks;
    private final TrackMenuListener menus;
    /**
     * May be null: the count is then 0, getItem returns null and no row is bound.
     */
    private Playlist playlist;
    private final int rowLayoutRes;

    public AudioListAdapter(Context context, TrackClickListener clicks, TrackMenuListener menus, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clicks = clicks;
        this.menus = menus;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows read the current index and playerState only at bind time, so a new highlight or
        // icon shows only after a rebind like this one.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while the layout is changing, and
                // that value is passed on unchanged.
                clicks.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menus.onTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // playlist is not null here, because getItemCount returns 0 when it is, and then nothing
        // is bound.
        AudioItem item = playlist.getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.row_title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.row_description)).setText(item.description);
        boolean current = position == playlist.getCurrentIndex();
        // Example: current index 2 with state Preparing gives row 2 the playing icon; with Paused,
        // row 2 stays activated but shows the track icon.
        boolean playing = current && (playlist.playerState == AudioService.PlayerState.Playing
                || playlist.playerState == AudioService.PlayerState.Preparing);
        ((ImageView) holder.itemView.findViewById(R.id.row_icon)).setImageResource(playing ? R.drawable.ic_row_playing : R.drawable.ic_row_track);
        holder.itemView.setActivated(current);
    }
}
