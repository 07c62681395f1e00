/*
 * Each Playlist position becomes a row whose icons come from the playlist's current index and
 * playbackState and from the map AudioCacheService holds under a fixed file name. The icons are
 * worked out only when a row is bound. Row clicks and context menus are reported by adapter
 * position.
 */
package com.selbedex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The station list of a radio screen. A row shows the title and description, whether it is the
 * playing or paused current track, and its state in the audio cache. A long press builds the row's
 * context menu: the screen's own items first, then the cache and playback groups 11-19, whose item
 * id is the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /** The cache file every radio screen makes current when it binds the cache service. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist replaces it; while it is null the list is empty.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Every row is rebound, since any position's title or icons may differ under the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no item at the position.
     */
    public AudioItem getItem(int position) {
        return null == playlist ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return null == playlist ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (null == item) {
            return;
        }
        if (null != holder.title) {
            // An item with a null or empty title shows its URI instead.
            holder.title.setText(null != item.title && item.title.length() > 0 ? item.title : item.uri);
        }
        if (null != holder.description) {
            boolean hasDescription = null != item.description && item.description.length() > 0;
            // The text is reset even when hidden, because a recycled holder may still show another
            // row's description.
            holder.description.setText(hasDescription ? item.description : "");
            holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (null != holder.playState) {
            // 0 means no icon: setImageResource(0) clears the image and the view is hidden. Only
            // the current row gets one: play for Playing or Preparing, pause for Paused, and none
            // for any other state.
            int icon = 0;
            // playlist is not null here, because getItem returned an item.
            if (playlist.isCurrentIndex(position)) {
                AudioService.PlaybackState state = playlist.playbackState;
                if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                    icon = R.drawable.ic_play;
                } else if (state == AudioService.PlaybackState.Paused) {
                    icon = R.drawable.ic_pause;
                }
            }
            holder.playState.setImageResource(icon);
            holder.playState.setVisibility(0 != icon ? View.VISIBLE : View.GONE);
        }
        if (null != holder.cacheState) {
            CacheItem cacheItem = getCacheItem(item);
            int icon = 0;
            // A cached entry shows the cached icon even if its state is still QUEUED or
            // DOWNLOADING; otherwise a pending download shows the downloading icon.
            if (null != cacheItem && cacheItem.cached) {
                icon = R.drawable.ic_cached;
            } else if (isDownloadPending(cacheItem)) {
                icon = R.drawable.ic_downloading;
            }
            holder.cacheState.setImageResource(icon);
            holder.cacheState.setVisibility(0 != icon ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null while the cache service has not loaded its map, or for an item it does not know.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // The map is looked up on every call, so rows show cache state on the first bind after the
        // service has a map under this name.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        // hasEntry is checked first, so an unknown URI gives null rather than getCacheItem's empty
        // item.
        return null != cacheMap && cacheMap.hasEntry(item.uri) ? cacheMap.getCacheItem(item.uri) : null;
    }

    private static boolean isDownloadPending(CacheItem cacheItem) {
        // QUEUED also covers downloads of an earlier run, which load puts back in the queue.
        return null != cacheItem && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING);
    }

    /**
     * Adds the groups 11-19 that apply to the row, after the screen's own items.
     */
    private void addTrackActions(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (null == item) {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = null != cacheItem && cacheItem.cached;
        // Every item that reaches this menu needs a non-null type.
        boolean live = item.type.isLive();
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlaybackState state = playlist.playbackState;
        // Download now and later are offered together, only for a downloadable, non-live item that
        // is neither cached nor pending.
        if (item.isDownloadable() && !live && !cached && !isDownloadPending(cacheItem)) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_now);
            menu.add(12, position, 0, R.string.audio_context_menu_download_later);
        }
        if (isDownloadPending(cacheItem)) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered on every other row, and on the current row unless it is Playing or
        // Preparing; for example, the current row while Paused gets Play and Stop but no Pause.
        if (!current || (state != AudioService.PlaybackState.Playing && state != AudioService.PlaybackState.Preparing)) {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        // Pause appears only while Playing, not during Preparing, where Stop is still offered.
        if (current && state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (!live) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Not static, so the holder can reach the adapter's listeners and addTrackActions.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;
        final ImageView cacheState;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.audio_row_title);
            description = (TextView) itemView.findViewById(R.id.audio_row_description);
            playState = (ImageView) itemView.findViewById(R.id.audio_row_play_state);
            cacheState = (ImageView) itemView.findViewById(R.id.audio_row_cache_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (null != clickListener) {
                // The listener may receive RecyclerView.NO_POSITION (-1) when the row is being
                // removed or rebound.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // A row that is being removed or is not yet laid out has no position, so no menu is
            // built for it.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (null != menuListener) {
                menuListener.onCreateTrackContextMenu(menu, position);
            }
            // This runs even without a menuListener, so every row still gets its cache and
            // playback actions.
            addTrackActions(menu, position);
        }
    }
}
