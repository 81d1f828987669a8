/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, or saves the current
 * playlist to a file. Each job records its progress through setStatus, which keeps the status in a
 * field and in shared preferences, so the static helpers can query it from any context. The
 * playlist in use lives in a static field that load and expand replace before broadcasting.
 * Results go out as local broadcasts carrying the file name, playlist id or status. Cancel intents
 * are caught in onStartCommand on the main thread, which marks the running reader or builder
 * through volatile fields that the worker checks after each step.
 */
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
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 */
public class Audioplayer_1600779372_53cac83ae9_PlaylistManager extends IntentService {

	// intent actions
	private static String ACTION_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600779372_53cac83ae9.PlaylistManager.";
	/**
	 * Each action is the prefix plus a suffix, and getActionPrefix exposes the prefix to callers
	 * outside the class.
	 */
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// intent extras
	private static String EXTRA_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.";
	/**
	 * Extra keys use their own prefix, not the action prefix, so senders must use these exact
	 * keys. When an extra is missing, the reads here fall back to 0, false or null.
	 */
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Age limit used when a load intent carries no max-age extra. createLoadIntent sends 0
	 * instead, which turns the age check off.
	 */
	private static final long MAX_AGE_MILLISECS = 86400000; // 24 hours

	// broadcasts
	private static String BROADCAST_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600779372_53cac83ae9.PlaylistManager.broadcast.";
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
	 * get them.
	 */
	private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Preferences file that holds the last status under a single key, so the static query helpers
	 * can read it without a service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_1600779372_53cac83ae9.PlaylistManager";
	private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

	// the current playlist, shared by all service instances
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onDestroy on the main thread reads it while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the current reader or writer. onStartCommand and onDestroy set its state to CANCELLED
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Builder of the running expansion, cancelled from the main thread through cancel().
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set when a cancel intent arrives and never reset, so every later load or expand handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	public Audioplayer_1600779372_53cac83ae9_PlaylistManager() {
		// The name is passed to the IntentService superclass, which uses it to name its worker
		// thread.
		super("Audioplayer_1600779372_53cac83ae9_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600779372_53cac83ae9_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the freshness test, so a file of any age is read.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a built playlist only for a fresh file. Otherwise returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, which a failed loader gives too. A cancelled loader returns null
	 * and leaves status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		// The reader is stored in the field before reading starts, so a cancel arriving during the
		// read can mark it.
		loader = new Playlist.PlaylistFile();

		Playlist list = null;

		PlaylistStatus newStatus = null;

		try {
			// The clock is read before the header, so the age is measured from when the load
			// began.
			long now = System.currentTimeMillis();

			loader.readHeader(this, filename);

			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled reader returns without setting a status, which leaves LOADING for
			// onHandleIntent to replace with CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			long age = now - loader.timestamp;

			// Example with the default limit: a header timestamp 25 hours old gives an age of
			// 90,000,000, which is above 86,400,000, so the status is STALE. A timestamp in the
			// future gives a negative age and is also STALE.
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
				newStatus = PlaylistStatus.STALE;
			} else {
				list = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// The audio service gets the list here, before onHandleIntent checks for
				// cancellation and before it publishes the list.
				AudioService.onPlaylistLoaded(list);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is reported as NOT_FOUND rather than as a read error.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}

		// The stale, missing-file and read-error paths each store their status once, here.
		if (newStatus != null) {
			setStatus(newStatus);
		}

		return list;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// With no stored value the result is UNKNOWN. A stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN
					.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the shared playlist that later expand and save jobs act on.
		Audioplayer_1600779372_53cac83ae9_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
		// broadcast.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// The writer takes over the loader field. While the status is SAVING, onDestroy leaves it
		// alone.
		loader = new Playlist.PlaylistFile(playlist);

		try {
			loader.write(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy always match.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(SHARED_PREFS_KEY_STATUS, newStatus);
	}

	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on the worker thread, so the static readers see the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers must set the status first. The file name and id are
	 * added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the stored status rather than a service field, so they answer whether or
	 * not an instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every job sends its result through this manager, so it must exist before onHandleIntent
		// runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A write in progress is never marked. Only a reader that is still reading or pending gets
		// CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isPending())) {
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// handle load playlist command
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports the job while it runs.
			setStatus(PlaylistStatus.LOADING);

			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the 24-hour limit applies. A zero or negative value means any age is
			// accepted.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			Playlist list = loadPlaylist(fileName, maxAgeMilliseconds);

			// Cancellation from any source wins over the load result, even when a list was read.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (list != null) {
				// publish loaded event
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The shared playlist is replaced before sending, so receivers calling
				// getCurrentPlaylist see the loaded list.
				Audioplayer_1600779372_53cac83ae9_PlaylistManager.currentPlaylist = list;

				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

				broadcaster.sendBroadcast(broadcastIntent);
			} else {
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

				broadcaster.sendBroadcast(broadcastIntent);
			}

			return;
		}

		// handle expand playlist command
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The static field is read once into a local, so a concurrent setCurrentPlaylist
			// cannot change the playlist partway through the job.
			final Playlist current = currentPlaylist;
			String playlistId = null;

			if (current != null) {
				playlistId = current.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist list = null;

			// A missing resource extra leaves the id at 0, which names no resource, so
			// getStringArray throws Resources.NotFoundException.
			final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test, since only the empty string is excluded.
			// savePlaylist then rejects it with ERROR_SAVING.
			final boolean shouldSave = (!"".equals(fileName))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else if (current != null) {
				// get a resources reference
				Resources resources = getResources();
				if (resources != null) {
					// The builder is created with the current playlist's id and title, and the
					// tracks are added after the resource settings are copied.
					expander = new Playlist.PlaylistBuilder(current.id,
							current.title);
					// now expand the play list
					String[] files = resources.getStringArray(filesResourceId);
					String[] titles = resources.getStringArray(titlesResourceId);
					String[] descriptions = resources.getStringArray(descriptionsResourceId);
					String[] trackTypes = resources.getStringArray(trackTypesResourceId);

					// carry over the settings of the current playlist
					expander.filesResource = current.filesResource;
					expander.titlesResource = current.titlesResource;
					expander.descriptionsResource = current.descriptionsResource;
					expander.trackTypesResource = current.trackTypesResource;

					list = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// A cancelled builder ends as cancelled even when a list was built, so no expanded
			// broadcast or save follows.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (list != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded list. currentPlaylist switches to it below.
				AudioService.onPlaylistExpanded(list);

				// publish expanded event
				Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The shared playlist is switched before the broadcast is sent, so receivers see
				// the expanded list.
				Audioplayer_1600779372_53cac83ae9_PlaylistManager.currentPlaylist = list;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);

				broadcaster.sendBroadcast(broadcastIntent);

				if (shouldSave) {
					// Saving follows the expanded broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(list, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is stored here and again in savePlaylist. A null current playlist ends as
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist list = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(list, fileName);

			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it reaches a job that
			// onHandleIntent is still running.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();
			}
		}

		// Every intent, cancel included, goes to the superclass, which queues it for
		// onHandleIntent. A cancel does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
