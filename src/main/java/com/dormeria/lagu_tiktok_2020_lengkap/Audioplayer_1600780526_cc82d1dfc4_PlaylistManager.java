package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles background loading, expanding and saving of playlists.
 * <p/>
 * Broadcasts PLAYLIST_LOADED, PLAYLIST_EXPANDED and PLAYLIST_SAVED upon successful completion.
 * <p/>
 * Broadcasts ERROR (with STATUS) upon errors.
 * <p/>
 * Broadcasts PLAYLIST_NOT_LOADED (with STATUS) when no playlist could be loaded.
 * <p/>
 * The status of the current operation can be read from SharedPreferences, see readStatus().
 */

public class Audioplayer_1600780526_cc82d1dfc4_PlaylistManager extends IntentService{

    // action prefix
    private static final String ACTION_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780526_cc82d1dfc4.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // in-app broadcast actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so they can't be derived from it.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared Prefs file name
    private static final String PREFS_NAME = "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780526_cc82d1dfc4.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read from onDestroy() on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread in onStartCommand() and read on the worker thread. It is only
     * ever set to true here.
     */
    private volatile boolean cancelled;

    /**
     * Static, so getLoadedPlaylist() works without a service instance and the playlist outlives
     * each run of the service.
     */
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistBuilder expander;


    public Audioplayer_1600780526_cc82d1dfc4_PlaylistManager() {
        super("Audioplayer_1600780526_cc82d1dfc4_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, playlistFile is the file being written, so only a read in progress is marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel any pending load or expand operation(s)
        if( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isReading() || playlistFile.isPending()) ){
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }

        if( expander != null && ( expander.isRunning() || expander.isPending())){
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread as each Intent arrives, before it is queued. A cancel therefore
     * reaches work already running in onHandleIntent(), which would otherwise only see the cancel
     * after that work finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If this intent is a request to cancel the current operation, remember that.
        // The cancellation request won't be picked up by onHandleIntent()
        // because it's still in the Intent queue (onStartCommand() being called
        // while the load or save operation is still taking place).

        if( intent != null && ACTION_CANCEL.equals(intent.getAction()) ){
            cancelled = true;

            // Cancel any pending load or expand operation.
            if( playlistFile != null ){
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if( expander != null ){
                expander.cancel();
            }

            // Stopping the service runs onDestroy(), which cancels again whatever is still reading
            // or expanding.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename;

            if (ACTION_EXPAND.equals(action)) {

                // Ensure that isExpanding() always returns true when an expand operation is in progress
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;

                String playlistId;
                boolean saveAfterExpanding;


                Playlist sourcePlaylist = getLoadedPlaylist();
                if( sourcePlaylist != null ){
                    playlistId = sourcePlaylist.id;
                }
                else{ // a playlist can't be expanded before it has been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A missing extra yields resource id 0, so all four ids are expected in the
                // Intent.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes, and
                // savePlaylist() then reports ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // If there has been a request to cancel expanding of the playlist, don't expand it.
                if( cancelled ){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }

                else if( sourcePlaylist != null ){
                    final Resources res = getResources();
                    if( res != null ){
                        // Kept in a field so onStartCommand() and onDestroy() can cancel it while
                        // the tracks are being added.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Pass the additional files, titles, descriptions and track types
                        // to the new Playlist Builder, keeping the source playlist's settings:

                        expander.autoRepeat = sourcePlaylist.autoRepeat;
                        expander.shuffle = sourcePlaylist.shuffle;
                        expander.expectedItemCount = sourcePlaylist.expectedItemCount;
                        expander.currentIndex = sourcePlaylist.currentIndex;

                        playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                           .build();
                    }
                }

                // If we've been cancelled while expanding, then set the cancelled status and do nothing else
                if( expander != null && expander.isCancelled() ){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if( playlist != null ){

                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service of the expanded playlist
                    AudioService.onPlaylistExpanded(playlist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // ensure that getLoadedPlaylist() returns the expanded playlist
                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // This runs after EXPANDED has been broadcast. savePlaylist() then moves the
                    // status on to SAVING, then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_LOAD.equals(action)) {

                // Ensure that isLoadingOrExpanding() always returns true when a load operation is in progress
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                long maxAgeMillis;

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // max age millisecs has a default value of 1 day
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000));

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                playlist = loadPlaylist(filename, maxAgeMillis);

                // If we've been cancelled while loading, then set the cancelled status and do nothing else
                if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {

                    // Notify interested services / activities / fragments, etc:

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set only on success. A stale, missing or failed load keeps the
                    // previously loaded playlist.
                    loadedPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                } else {

                    // broadcast playlist not loaded, without setting the status

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // This is whatever status loadPlaylist() left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Ensure that isSavingOrExpanding() always returns true when a save operation is in progress
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // With no loaded playlist, savePlaylist() broadcasts ERROR_SAVING.
                Playlist playlist = getLoadedPlaylist();
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand() above.
            }
        }

    }

    /**
     * Loads the specified Playlist from file
     *
     * @param filename      filename of the Playlist file
     * @param maxAgeMillis maximum age (in millisecs) that any loaded playlist may be
     * @return the Playlist object, or null if nothing relevant to the specified filename & maxAgeMillis could be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in a field so a cancel can reach it while readHeader() runs.
        playlistFile = new Playlist.PlaylistFile();

        Playlist playlist = null;
        long fileAgeMillis;
        long currentTimeMillis;

        try {
            // The time is taken before the header is read, so a slow read does not add to the
            // file's age.
            currentTimeMillis = System.currentTimeMillis();

            playlistFile.readHeader(this, filename);

            if( !playlistFile.isCancelled() && !playlistFile.hasFailed() ){
                // A timestamp in the future gives a negative age, which counts as too old
                // unless maxAgeMillis <= 0. For example, with the one-day default of
                // 86,400,000 ms, a file written two hours ago has an age of 7,200,000 ms and
                // is loaded.
                fileAgeMillis = currentTimeMillis - playlistFile.timestamp;
                // Only load the playlist if no max age was given, or the file is not too old:
                if( ( maxAgeMillis <= 0 ) || ( fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis) ) {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Notify the audio service of the newly loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
                // the playlist file is too old: don't load it
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if( playlistFile.hasFailed() ){
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename){
        if( playlist != null && filename != null && !"".equals(filename)){

            // Ensure that isSavingOrExpanding() always returns true when a save operation is in progress
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        // The status is mirrored into SharedPreferences so that the static is...() checks can read
        // it from other components without this instance.
        writeStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static PlaylistStatus readStatus(ContextWrapper wrapper){
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when no status has ever been written.
        if(prefs != null && prefs.contains(PREFS_STATUS) ){
            String statusAsString = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string must be an enum constant name. valueOf() throws on anything else.
            returnStatus = PlaylistStatus.valueOf(statusAsString);
        }
        return returnStatus;
    }

    private void writeStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is in place before the
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_STATUS carries the status current at broadcast time, so callers set the status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null ){
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if( playlistId != null ){
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Builds an intent for loading a playlist (from file)
     *
     * @param context      Context
     * @param filename     filename of playlist file.
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent playlistManagerIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.class);
        playlistManagerIntent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the age check, so the latest playlist is always loaded regardless of age
        playlistManagerIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return playlistManagerIntent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * determines if expanding is in progress
     *
     * @param wrapper ContextWrapper
     * @return true if status == EXPANDING
     */
    static boolean isExpanding(ContextWrapper wrapper){
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if either load or expand operations are in progress.
     *
     * @param wrapper ContextWrapper
     * @return true if status is either LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determine if a save or expand operation is in progress.
     *
     * @param wrapper ContextWrapper
     * @return true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
