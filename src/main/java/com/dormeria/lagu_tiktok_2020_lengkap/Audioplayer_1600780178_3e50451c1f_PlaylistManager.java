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
 * IntentService runs each started intent one at a time on a single worker thread. Status is
 * written to shared preferences so the static checks below can read it without a service instance.
 */
public class Audioplayer_1600780178_3e50451c1f_PlaylistManager extends IntentService {
	// An intent to load a playlist file.
	private static final String ACTION_LOAD =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.action.LOAD";
	
	// An intent to expand a playlist.
	private static final String ACTION_EXPAND =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.action.EXPAND";
	
	// An intent to save a playlist.
	private static final String ACTION_SAVE =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.action.SAVE";
	
	// An intent to cancel the current action
	private static final String ACTION_CANCEL =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.action.CANCEL";	

	// Broadcast when the playlist finishes loading.
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.broadcast.PLAYLIST_LOADED";

	// Broadcast when the playlist finishes expanding.
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Broadcast when the playlist finishes saving.
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast when an error occurs.
	public static final String BROADCAST_ERROR =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.broadcast.ERROR";

	// Broadcast when the playlist cannot be loaded.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	// Constants used for extras passed in as part of the intents or actions
	private static final String EXTRA_FILENAME =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.FILENAME";	
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. If an intent lacks this
	 * extra, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";	

	// When expanding:
	private static final String EXTRA_FILES_RES_ID =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.STATUS";
	
	// Constants used for the shared preferences
	private static final String PREFERENCES_NAME = 
			"com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager";	
	/**
	 * The stored value is a PlaylistStatus name. readStatus parses it with valueOf, so renaming an
	 * enum constant breaks statuses that are already stored.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";	

	// Default maximum age of a playlist file when loading
	private static final long DEFAULT_MAX_AGE_MILLISECS = (1000L * 60L * 60L * 24L);
		
	// The current in-memory playlist.
	private static Playlist currentPlaylist;

	// The loader and builder created by this service, kept so that they can be told to stop.
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	
	// Once the playlist manager has been told to cancel, this is checked and the current
	// operation is cancelled as soon as possible.
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private LocalBroadcastManager broadcastManager;
			
	/**
	 * Constructs the service with its worker thread name. Note that this
	 * in no way constructs a running service.
	 */
	public Audioplayer_1600780178_3e50451c1f_PlaylistManager() {
        super("Audioplayer_1600780178_3e50451c1f_PlaylistManager");
    }
	
	/**
	 * Create an intent that loads a playlist file. This is done asynchronously by this service.
	 */
    static Intent loadIntent(Context context, String playlistFilePath) {
    	Intent loadIntent = new Intent(ACTION_LOAD,
    	            				null, context,
    	            				Audioplayer_1600780178_3e50451c1f_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
    	// Zero turns off the staleness check, so a playlist file of any age is read.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return loadIntent;
    }
    
    /**
     * Load a playlist file.
     */
	private Playlist loadPlaylist(String playlistFilePath, long maxPlaylistAge) {
		// Returns null when the file was cancelled, failed, stale, not found or hit an IO error.
		// The caller reports a null result as not loaded, using the status set here.
		long now = 0;
		long mediaFileAge = 0;
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		try {
			now = System.currentTimeMillis();
			playlistFile.readHeader(this, playlistFilePath);
			// A failure sets ERROR_LOADING. A cancel returns without changing the status, and the
			// caller then sets CANCELLED_LOADING.
			if (playlistFile.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return playlist;
			}
				
			// Compute the age of the playlist file
			mediaFileAge = now - playlistFile.timestamp;
			// A negative age means the file is dated after now, and it counts as stale too.
			// With a one-day limit, a file changed 90,000,000 ms ago is stale.
			if (maxPlaylistAge > 0 && (mediaFileAge < 0 || mediaFileAge > maxPlaylistAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {					
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		return playlist;
	}
	
	/**
	 * Read the status of the playlist manager from the shared preferences. If none is
	 * stored, PlaylistStatus.UNKNOWN is returned.  
	 */	
	static PlaylistStatus readStatus(ContextWrapper w) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {			
			if (prefs.contains(PREFERENCE_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}			
		}
		return status;
	}
	
	/**
     * The prefix for the string constants used in this class
     */
	public static String getPrefix() {
		// The ACTION_ and BROADCAST_ strings start with this prefix. The EXTRA_ keys use a shorter
		// one.
		return "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600780178_3e50451c1f.PlaylistManager.";
	}

	/**
	 * Allow the current playlist to be replaced or reset.
	 */	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist file. 
	 */
    private void savePlaylist(Playlist playlist, String playlistFilePath) {
    	// When the path is null, broadcastError leaves out the filename extra.
    	if (playlist == null || playlistFilePath == null || "".equals(playlistFilePath)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilePath, null);
    	} else {  
	    	setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.write(this, playlistFilePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(playlistFilePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// As long as we have not set saved, we must set error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilePath, null);			
    	}
    }
	
	/**
	 * Set the class-wide status and store it in the shared preferences.
	 */		
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This is persisted at every change, so the last status survives the service and is what
		// readStatus sees.
		saveStatus(PREFERENCE_STATUS, status);
	}

	/**
	 * Send a local broadcast message saying that a playlist has been saved 
	 */	
	private void broadcastSaved(String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Save status in shared preferences, overwriting any previous settings with the same key 
	 */		
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
				this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the next step runs
				// on this thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error on started intent completion. 
	 */	
	private void broadcastError(String filePath, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of error apart by this status name.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filePath != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filePath);	
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Get the current in-memory playlist, or null if there is none.
	 */	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
	
	/**
	 * Check if the playlist manager is currently busy loading or expanding a playlist
	 * in the background.
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		// These checks use the persisted status, not a live instance. If work stops before a final
		// status is set, a busy status stays stored until the next setStatus.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if the playlist manager is currently busy saving or expanding a playlist in the background.
	 */	
	static boolean isSavingOrExpanding(ContextWrapper w) {
		PlaylistStatus status = readStatus(w);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Check if the playlist manager is currently busy expanding a playlist in the background.
	 */	
	static boolean isExpanding(ContextWrapper w) {
		return readStatus(w) == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled by setting its state directly. A save is left to finish.
		if (status != PlaylistStatus.SAVING && // wait for saving to finish
			playlistFile != null && 
			(playlistFile.isReading() || playlistFile.isPending())) {
			playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}	
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		// The status is set to LOADING before the path is checked, so an empty path goes from
		// LOADING to ERROR_LOADING.
		if (ACTION_LOAD.equals(action)) { // Loading playlist
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilePath = intent.getStringExtra(EXTRA_FILENAME);
			final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (playlistFilePath == null || "".equals(playlistFilePath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilePath, null);
				return;
			}
			Playlist playlist = 
				loadPlaylist(playlistFilePath, maxPlaylistAge);
			// Cancellation is checked before the null result, so a cancelled load sends
			// BROADCAST_ERROR with CANCELLED_LOADING, not NOT_LOADED.
			if (cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilePath, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				// Replaced before the broadcast, so receivers that call getCurrentPlaylist see
				// the loaded playlist.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilePath);	
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
			}

		} else if (ACTION_EXPAND.equals(action)) { // Expanding an incomplete playlist
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpanding = false;
			final Playlist current = getCurrentPlaylist();
			if (current == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			final String playlistId = current.id;
			// Each resource id defaults to 0, which getStringArray cannot resolve, so the caller
			// must supply all four.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilepath = 
				intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty path turns off saving. A null path with the flag set reaches
			// savePlaylist, which reports ERROR_SAVING.
			saveAfterExpanding = !"".equals(playlistFilepath) // We need a path
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else { 
				Resources resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the current id, title and metadata, and only
					// gains tracks from the four arrays.
					playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.title);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(typesResId);
					playlistBuilder.description = current.description;
					playlistBuilder.artwork = current.artwork;
					playlistBuilder.author = current.author;
					playlistBuilder.copyright = current.copyright;	
					playlist = playlistBuilder.addTracks(files, titles, descriptions, types).build();
				}
			}
			if (playlistBuilder != null && playlistBuilder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) { 
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcastIntent);
				if (saveAfterExpanding) {
					// The save runs within this same intent, so the status moves from EXPANDED to
					// SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, playlistFilepath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) { // Saving the current playlist
			setStatus(PlaylistStatus.SAVING);
			String playlistFilepath = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever the static field holds. A null playlist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, playlistFilepath);
		}  else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand

		}
	}
	
	 /**
     * Allow startService() calls against this service with the cancel action to cancel
     * any current actions and stop the service.
     */
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {   	 
	    	// This runs on the main thread as soon as startService is called, so a cancel takes
	    	// effect without waiting behind queued intents.
	    	if (intent != null) {
	    		final String action = intent.getAction();
	    		if (ACTION_CANCEL.equals(action)) {
					// This flag is never cleared, so the rest of this instance's work is treated
					// as cancelled.
					cancelled = true; 
					if (playlistFile != null) {
						playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
					}
	    			if (playlistBuilder != null) {
	    				playlistBuilder.cancel();
	    			}
					stopSelf();
	    		}
	    	}
	    	return super.onStartCommand(intent, flags, startId);
	 }
}
