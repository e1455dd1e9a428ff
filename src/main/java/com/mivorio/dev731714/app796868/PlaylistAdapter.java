package com.mivorio.dev731714.app796868;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title, description and state (the playback
 * state of the current track, else the track's cache state); a tap plays the track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;
    private AudioCacheService cacheService;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
        ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId)
    {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The bound cache service, whose records give the rows' cache state; null shows none.
     */
    public void setCacheService(AudioCacheService cacheService)
    {
        this.cacheService = cacheService;
        notifyDataSetChanged();
    }

    public Object getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final ViewHolder holder = new ViewHolder(
            LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
                addRowEntries(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Adds the row's cache and playback entries (group the action, id the row), each where the
     * screens' onContextItemSelected acts on it: download (12) and download and play (11) for a
     * cacheable track that is not a live stream, cancel (13) and delete (19) for a track the cache
     * holds, play (14; 15 plays the same way) for any row, pause (16) and stop (17) for the service's
     * current track, play from the start (18) for that row or, while the service runs, a track the
     * cache holds.
     */
    private void addRowEntries(ContextMenu menu, int position)
    {
        AudioItem item = (AudioItem) getItem(position);
        if (item == null)
            return;
        AudioService service = AudioService.getRunningService();
        boolean current = (service != null) && playlist.hasSameId(service.getPlaylist())
            && playlist.isCurrent(position);
        boolean held = (cacheService != null) && cacheService.containsItem(item.uri);
        if (item.isCacheable() && !item.trackType.isLiveStream())
        {
            menu.add(12, position, 0, R.string.row_menu_download);
            menu.add(11, position, 0, R.string.row_menu_download_and_play);
        }
        if (held)
        {
            menu.add(13, position, 0, R.string.row_menu_cancel_download);
            menu.add(19, position, 0, R.string.row_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.row_menu_play);
        if (current)
        {
            menu.add(16, position, 0, R.string.row_menu_pause);
            menu.add(17, position, 0, R.string.row_menu_stop);
        }
        if (current || ((service != null) && held))
            menu.add(18, position, 0, R.string.row_menu_play_from_start);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = playlist.isCurrent(position) ? stateText(playlist.playerState) : "";
        if ((state.length() == 0) && (cacheService != null) && cacheService.containsItem(item.uri))
            state = cacheText(cacheService.getCacheItem(item.uri));
        holder.state.setText(state);
    }

    private String cacheText(CacheItem cacheItem)
    {
        if (cacheItem.downloaded)
            return context.getString(R.string.cache_state_downloaded);
        switch (cacheItem.state)
        {
            case QUEUED:
                return context.getString(R.string.cache_state_queued);
            case DOWNLOADING:
                return context.getString(R.string.cache_state_downloading);
            case ERROR:
                return context.getString(R.string.cache_state_error);
            default:
                return "";
        }
    }

    private String stateText(AudioService.PlaybackState state)
    {
        switch (state)
        {
            case Preparing:
                return context.getString(R.string.state_preparing);
            case Playing:
                return context.getString(R.string.state_playing);
            case Paused:
                return context.getString(R.string.state_paused);
            default:
                return "";
        }
    }
}
