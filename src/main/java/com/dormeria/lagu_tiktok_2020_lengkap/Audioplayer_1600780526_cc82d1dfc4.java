/*
 * Drives the player screen. onCreate sets up the track grid, listens for local broadcasts from
 * this screen's playlist manager and from the audio cache, starts and binds AudioCacheService, and
 * asks the manager to load the playlist file. A loaded or expanded playlist is copied into the
 * list the adapter shows; when the file can't be loaded, the playlist is expanded from resource
 * arrays instead. Tapping a track resolves it through MediaLoader and hands the result to
 * AudioService, while the long-press menu reads track info or sends download, delete and cancel
 * requests to the cache service.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: shows its playlist's tracks in a grid, plays a track when it is tapped, and
 * offers a track's info, its download into the audio cache (which plays it once it is in), the
 * download's deletion and its cancelling from its long-press menu. Each track shows its status in
 * the cache.
 * <p/>
 * The app's other player screens extend it, overriding only their playlist manager, their
 * playlist's resources and the callbacks they hand on. Its callbacks are the named classes
 * Audioplayer_1600780526_cc82d1dfc4_MediaCallback, _TrackInfoCallback, _NoTrackInfo and
 * _TrackInfoFailed.
 */
public class Audioplayer_1600780526_cc82d1dfc4 extends AppCompatActivity {

    private static final String CACHE_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.";
    private static final String EXTRA_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.extra.";

    // The track fields that dialog 2 shows, filled by the track info callbacks.
    String trackPath;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackName;
    /**
     * Whether the track fields hold the info of the track asked for.
     */
    boolean trackInfoReady;
    /**
     * The file that the last tapped track failed to play from, if it did.
     */
    String failedFileName;

    /**
     * This is the text of dialog 2: applyTrackFields builds it, clearDialogState resets it, and it
     * is read only when the dialog is created.
     */
    private String trackInfoText = "";
    /**
     * Holds a copy of the current playlist's tracks; positions in it serve as the view tags and as
     * the INDEX sent to AudioService.
     */
    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheReceiver cacheReceiver = new CacheReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * This is set once the bind completes and is null again after a disconnect; the adapter and
     * the cancel item check it for null.
     */
    private AudioCacheService cacheService;
    /**
     * The track whose view was long-pressed last; onCreateContextMenu sets it and the chosen menu
     * item reads it.
     */
    private AudioItem menuTrack;

    /**
     * This screen's playlist: the string resources of its id, title and file name, then the
     * string arrays of its files, titles, descriptions and track types.
     */
    int[] playlistResources() {
        // These are the base screen's own resources; subclasses return theirs in this same order.
        return new int[] {R.string.playlist_id, R.string.playlist_title, R.string.playlist_file, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types};
    }

    Intent createLoadIntent(String filename) {
        return Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.createLoadIntent(this, filename);
    }

    String getPlaylistManagerPrefix() {
        return Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.getActionPrefix();
    }

    /**
     * Subclasses replace these so that each screen reads and sets its own manager's playlist.
     */
    Playlist getCurrentPlaylist() {
        return Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.getLoadedPlaylist();
    }

    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * Each call makes a new callback tied to this screen and the given track, used for one play or
     * info request.
     */
    MediaLoader.MediaCallback mediaCallback(AudioItem item) {
        return new Audioplayer_1600780526_cc82d1dfc4_MediaCallback(this, item);
    }

    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return new Audioplayer_1600780526_cc82d1dfc4_TrackInfoCallback(this, item);
    }

    Runnable noTrackInfo(AudioItem item) {
        return new Audioplayer_1600780526_cc82d1dfc4_NoTrackInfo(this, item);
    }

    Runnable trackInfoFailed() {
        return new Audioplayer_1600780526_cc82d1dfc4_TrackInfoFailed(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        RecyclerView list = findViewById(R.id.tracks);
        // The column count comes from a resource, so it can differ by configuration.
        list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        list.setAdapter(adapter);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            // Actions are built from the manager's prefix, so a subclass with another manager
            // hears only its own playlist broadcasts.
            playlistFilter.addAction(getPlaylistManagerPrefix() + "broadcast." + broadcast);
        }
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            // Every one of these leads to a redraw in CacheReceiver; ALREADY_IN_CACHE also starts
            // playback.
            cacheFilter.addAction(CACHE_PREFIX + "broadcast." + broadcast);
        }
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Starting the service as well as binding it keeps it running after unbindService in
        // onDestroy, unless it stops itself.
        startService(new Intent(this, AudioCacheService.class).setAction(CACHE_PREFIX + "action.START"));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The manager's answer comes back as one of the playlist broadcasts registered above.
        startService(createLoadIntent(getString(playlistResources()[2])));
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the screen goes keeps broadcasts from reaching a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Expands this screen's playlist from its arrays, and saves it, when its file could not be
     * loaded.
     */
    private void expandPlaylist() {
        int[] resources = playlistResources();
        // The current playlist is replaced by an empty one with this screen's id and title before
        // the expansion request goes out.
        setCurrentPlaylist(new Playlist(getString(resources[0]), getString(resources[1])));
        // EXPAND goes to the same manager with the four array ids at resources[3] to [6], the file
        // name at resources[2] and the save-after-expanding flag set; the resulting
        // PLAYLIST_EXPANDED redraws the grid.
        startService(createLoadIntent(getString(resources[2]))
                .setAction(getPlaylistManagerPrefix() + "action.EXPAND")
                .putExtra(Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.EXTRA_FILES_RES_ID, resources[3])
                .putExtra(Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.EXTRA_TITLES_RES_ID, resources[4])
                .putExtra(Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, resources[5])
                .putExtra(Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, resources[6])
                .putExtra(Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist() {
        // A null playlist leaves the grid empty rather than showing the old tracks.
        Playlist playlist = getCurrentPlaylist();
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Plays a track, or tells the user which file it can't be played from.
     */
    void playTrack(AudioItem item) {
        // MediaCallback.onError sets this field for an unsupported path or a missing file, so the
        // check after load sees only an error the callback received before load returned.
        failedFileName = null;
        MediaLoader.load(this, item, mediaCallback(item));
        if (failedFileName != null) {
            Toast.makeText(this, getString(R.string.unable_to_play, failedFileName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The intent that has AudioService play the track at this path or URL.
     */
    Intent playIntent(String path) {
        return new Intent(this, AudioService.class).setAction(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PATH, path);
    }

    /**
     * Has AudioService play the result for the track.
     */
    void handleMediaResult(AudioItem item, MediaResult result) {
        // The index lets AudioService continue from the track after this one; indexOf gives -1 for
        // an item not in the list, and AudioService ignores that.
        startService(playIntent(result.path).putExtra(AudioService.EXTRA_INDEX, tracks.indexOf(item)));
    }

    /**
     * Reads the track's metadata from its file on the device, under dialog 3.
     */
    void requestTrackInfo(AudioItem item) {
        // A track with no file on the device skips the progress dialog and goes straight to the
        // dialog showing only its path and name.
        String path = MediaLoader.localPath(this, item);
        if (path == null) {
            runOnUiThread(noTrackInfo(item));
            return;
        }
        // Dialog 3 stays up until the track info callback or the failure runnable removes it.
        showDialog(3);
        MediaLoader.readTrackInfo(path, trackInfoCallback(item), trackInfoFailed());
    }

    /**
     * Forgets the info of the track shown last; dialog 2 is built anew for the next.
     */
    void clearDialogState() {
        trackInfoReady = false;
        trackInfoText = "";
        // Without removeDialog, showDialog(2) would reuse the dialog built earlier and show the
        // old text; removing it makes onCreateDialog run again.
        removeDialog(2);
    }

    /**
     * Puts the track fields into the text that dialog 2 shows.
     */
    void applyTrackFields() {
        // This must run before showDialog(2), since onCreateDialog reads trackInfoText when it
        // builds the dialog.
        trackInfoText = getString(R.string.track_info_text, trackName, trackTitle, trackArtist, trackAlbum, trackComment, trackPath);
    }

    /**
     * Names the track in the action bar once its info is ready, and clears it before.
     */
    void showTrackInfo() {
        if (getSupportActionBar() != null) {
            // Null clears the subtitle, so a stale name isn't shown while trackInfoReady is false.
            getSupportActionBar().setSubtitle(trackInfoReady ? trackName : null);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 are the only dialogs this screen builds; any other id goes to the
        // superclass.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            // Indeterminate, because the metadata read reports no amount of progress.
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.reading_track_info));
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Each track view's tag is its adapter position, set in onBindViewHolder, and it picks the
        // track the menu acts on.
        menuTrack = tracks.get((Integer) view.getTag());
        getMenuInflater().inflate(R.menu.track, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.track_info) {
            requestTrackInfo(menuTrack);
        } else if (id == R.id.download) {
            // The request code is the path's hash, so each track gets its own pending intent, and
            // FLAG_UPDATE_CURRENT refreshes one that already exists; it is handed over as
            // AUTOPLAY_INTENT.
            PendingIntent play = PendingIntent.getService(this, menuTrack.path.hashCode(), playIntent(menuTrack.path),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            startService(new Intent(this, AudioCacheService.class).setAction(CACHE_PREFIX + "action.DOWNLOAD")
                    .putExtra(EXTRA_PREFIX + "FROM_URI", menuTrack.path)
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY", true)
                    .putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", play));
        } else if (id == R.id.delete_download) {
            startService(new Intent(this, AudioCacheService.class).setAction(CACHE_PREFIX + "action.DELETE")
                    .putExtra(EXTRA_PREFIX + "FROM_URI", menuTrack.path));
        } else if (id == R.id.cancel_download && cacheService != null) {
            cacheService.cancelDownload(menuTrack.path);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only PLAYLIST_NOT_LOADED triggers expansion; LOADED and EXPANDED both redraw from
            // the current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showPlaylist();
            }
        }
    }

    private final class CacheReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any cache broadcast can carry an ERROR_MESSAGE, which is shown as a toast.
            String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
            if (message != null) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            // A download asked for that is already in the cache plays, as the autoplay intent would.
            if (intent.getAction().endsWith("ALREADY_IN_CACHE")) {
                startService(playIntent(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")));
            }
            // Every cache broadcast redraws the whole grid, since the changed track isn't looked
            // up.
            adapter.notifyDataSetChanged();
        }
    }

    private final class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast relies on AudioCacheService binding with a ServiceBinder of itself.
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // The cache file name is registered once the service is connected, and the grid is
            // redrawn because real statuses can only be read from now on.
            cacheService.registerCacheFileName(getString(R.string.audio_cache_file));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            // The tag is read at click time, so a view that has been rebound plays the track it
            // shows now.
            view.setOnClickListener(clicked -> playTrack(tracks.get((Integer) clicked.getTag())));
            registerForContextMenu(view);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            holder.itemView.setTag(position);
            holder.title.setText(tracks.get(position).name);
            // Until the service is bound, every row shows the empty item's status.
            CacheItem item = cacheService != null ? cacheService.getItem(tracks.get(position).path) : CacheItem.empty();
            // A downloaded entry whose status is READY shows as DOWNLOADED; any other status shows
            // unchanged.
            CacheItem.CacheStatus status = item.downloaded && item.status == CacheItem.CacheStatus.READY
                    ? CacheItem.CacheStatus.DOWNLOADED : item.status;
            // The cache_statuses array is indexed by the enum's ordinal, so its entries must
            // follow the enum's declaration order.
            holder.status.setText(getResources().getStringArray(R.array.cache_statuses)[status.ordinal()]);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
