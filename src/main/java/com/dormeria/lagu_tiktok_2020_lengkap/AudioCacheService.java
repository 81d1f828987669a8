/*
 * Keeps a map of audio downloads keyed by source URI and tied to a named cache file, and drives
 * the helper services that fetch, save, load and update that map. Public methods and start-command
 * actions queue work by starting FileDownloader, AudioCacheSaver, AudioCacheLoader or
 * AudioCacheUpdater with intents. Their results come back as local broadcasts, which four inner
 * receivers turn into map updates and into this service's own AudioCache broadcasts. A static
 * registry keyed by file name holds maps besides the active one, and the active map is swapped
 * when a new file name is registered or loaded. Each accepted download raises a foreground
 * counter. When finished, cancelled or failed downloads bring it back to zero, the map is saved if
 * it changed and the foreground notification is removed.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map, listeners, receivers and counters live as long as this service instance, while
 * the cacheMaps registry is static and outlives it.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Every AudioCacheMap built in this class gets this value as its first constructor argument:
     * in the field initializer, in onCreate and in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry from cache file name to map. registerCache creates it lazily as a
     * ConcurrentHashMap, so it is null until the first registration, which is why getCache and the
     * loader receiver test it for null. Being static, it is not cleared by onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    private NotificationManager notificationManager;
    /**
     * lastChangeMillis is stamped by the status listener and after loads. lastSaveMillis takes
     * saveStartMillis when the matching save reports SAVED. Comparing the first two decides
     * whether a save is needed.
     */
    private long lastChangeMillis, lastSaveMillis, saveStartMillis;
    /**
     * An empty string means idle for these names. currentFileName is the active map's file,
     * savingFileName and loadingFileName are the save or load in flight, and pendingLoadName is a
     * load to start once a save ends. onCreate sets the two in-flight names to "" so the equals
     * checks have a value to compare against.
     */
    private String savingFileName, currentFileName="",
            loadingFileName, pendingLoadName="";
    /**
     * URIs handed to FileDownloader, or reported as downloading, whose result has not arrived yet.
     * It is created on first add and set back to null once emptied, so readers go through
     * isPending or a null check.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads that entered the foreground and have not yet finished, been cancelled or
     * failed. Each decrement clamps it at zero, and reaching zero saves the map and stops the
     * foreground state.
     */
    private int foregroundCount;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second recipient of status changes, called after the local STATUS_CHANGE broadcast
     * and skipped while null.
     */
    private AudioCacheListener.StatusListener externalStatusListener;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // All four receivers below listen on this process-local manager, and every broadcast the
        // service sends goes through it too.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O. The id "audio_cache" must match the one used
        // in getNotificationBuilder. Low importance with lights, vibration and badge off keeps
        // progress quiet, and secret visibility hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has usually built a map already, so a new one is made only when
        // cache is null or the shared EMPTY instance. The status listener is attached here because
        // statusListener is declared after cache and is still null when cache's initializer runs.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so a registration is never doubled.
        if (downloaderReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.DOWNLOADED");
            filter1.addAction("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.DOWNLOADING");
            filter1.addAction("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.PROGRESS");
            filter1.addAction("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.CANCELLED");
            filter1.addAction("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only when every one of its categories is listed. Adding
            // CATEGORY_DEFAULT lets broadcasts that carry it, as this service's own broadcasts do,
            // get through.
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter1);
        }

        if (saverReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.SAVED");
            filter2.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.CANCELLED");
            filter2.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter2);
            // Marks no save in flight. startSaver and the saver receiver compare file names
            // against this value.
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.LOADED");
            filter3.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter3.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.CANCELLED");
            filter3.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter3);
            // Marks no load in flight, so startLoader accepts the first file name it is given.
            loadingFileName = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.SAVED");
            filter4.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.CANCELLED");
            filter4.addAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter4);
        }
    }

    /**
     * Calling startForeground again with the same id replaces the shown notification, so all
     * downloads share one notification while the counter records how many are outstanding.
     */
    private void showForegroundNotification(Notification notif) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notif);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no late helper broadcast reaches a service whose map is
        // about to be dropped.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // This must run before cache is nulled, because startSaver reads cache and registers it
        // under currentFileName. The map may stay in the static registry, so its listeners are
        // then cleared to drop its references to this destroyed instance.
        saveCacheIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the start actions. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no
     * FILENAME extra is given, and DOWNLOAD and DELETE forward to the public methods.
     * START_NOT_STICKY tells the system not to recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.START")) {
            if (action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                // The fallback nests without braces. It applies only when the extra is missing or
                // empty and a current name exists; otherwise filename stays empty or null and
                // startSaver ignores it.
                if (filename == null || filename.length() == 0)
                    if (currentFileName != null && currentFileName.length() > 0)
                        filename = currentFileName;
                // A missing ONLY_IF_CHANGED extra reads as false, so the save starts regardless of
                // changes. Only an explicit true makes it depend on hasChangesSinceSave.
                if (!intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.ONLY_IF_CHANGED", false)
                    || hasChangesSinceSave())
                    saveCache(filename);
            }
            else if (action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    if (currentFileName != null && currentFileName.length() > 0)
                        filename = currentFileName;
                // startLoader drops an empty name and a name that is already loading.
                startLoader(filename);
            }
            else if (!action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.OVERWRITE", false);
                    boolean autoPlay = intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY", false);
                    // download passes this on to FileDownloader. The DOWNLOADED handler sends a
                    // PendingIntent found under the same extra when AUTOPLAY is set.
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY_INTENT");
                    download(fromUri, overwrite, autoPlay, pendingIntent);
                }
                else if (action.equals("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                    delete(fromUri);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Field initializers run in declaration order, so this listener already exists when the cache
     * initializer below passes it to the map. Declaring it after cache would hand the map null. A
     * failed deletion becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(
                    fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * This map starts without a status listener, because statusListener is initialized on a later
     * line; onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Each status change stamps lastChangeMillis, which makes hasChangesSinceSave true so the next
     * saveCacheIfChanged writes the map. It then announces the status by enum name, with the URI
     * under FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.STATUS", status.name());
            intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Returns the active map's directory string, or "" once onDestroy has nulled the map.
     */
    public String getCacheFileName() {
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }
    
    /**
     * Makes another file name the active one. Empty names are ignored and the current name is a
     * no-op. With no current name yet, the switch merges, so entries gathered before any name was
     * set can join an already registered map. Otherwise the old map is registered and saved under
     * its old name first, and the switch follows without merging. Example: with current "a",
     * calling with "b" registers and saves "a", then makes "b" active.
     */
    public void registerCacheFileName(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            switchCache(filename, false);
        }
    }
    
    /**
     * Asks AudioCacheLoader to load another file so it can be merged into the active map; the
     * MERGE_AND_DELETE branch of the loader receiver handles the result. Names flagged by
     * markNotFound are skipped, so a file already merged or found missing is not requested again.
     * The current name is skipped as well.
     */
    public void loadCacheFileNameMerge(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                // The flag defaults to false, so a name that was never marked gets loaded.
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
            
            if (!notfound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", filename);
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Duplicate adds are harmless because the set holds each key once.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    boolean isPending(String key) {
        // Returns false when either the set or the key is null.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the request is taken or needs no work, and false when it cannot start. A
     * key already pending returns true without sending a second request. A key marked downloaded
     * whose file still exists is set READY and reported as ALREADY_IN_CACHE. If that file has
     * gone, the code falls through and downloads it again. overwrite true skips this shortcut
     * entirely.
     */
    public boolean download(String key, boolean overwrite, boolean playWhenReady, PendingIntent extraIntent) {
        if (isPending(key)) return true;

        if (cache == null || key == null || key.length() <= 0)
            return false;
        if (!overwrite && cache.isDownloaded(key)) {
            String path = cache.getPath(key);
            if (new File(path).exists()) {
                cache.setStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }
        
        // Network is checked after the cache shortcut, so a file already on disk is reported even
        // while offline. Returning false here leaves the entry's state untouched.
        if (!NetworkUtils.isAvailable())
            return false;
        // Foreground is entered only here, past the checks above, so the count rises by one for
        // each download handed to FileDownloader.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        // The entry is queued and given a path before FileDownloader starts, so getPath returns
        // the target while the download runs. mkdirs ensures the directory exists and is harmless
        // when it already does.
        cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
        File dir = new File(cache.getDirectory());
        dir.mkdirs();
        String path = cache.createPath(key);
        cache.setPath(key, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", key);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH", cache.getPath(key));
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY", playWhenReady);
        // Tags the request with the active file name. The receiver compares it with
        // currentFileName to decide whether the result belongs to the current map or goes to
        // AudioCacheUpdater.
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (extraIntent != null)
            intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY_INTENT", extraIntent);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.OVERWRITE", false); // already taken care of

        ArrayList<String> list = new ArrayList<>();
        list.add("text/html");
        intent.putStringArrayListExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.UNACCEPTABLE_MIME_TYPES", list);

        startService(intent);
        // The key is marked pending after the start call. The DOWNLOADING handler adds it again,
        // and the set absorbs the repeat.
        addPending(key);
        return true;
    }

    /**
     * Returns false when there is no map, key or network, or when the entry is not downloaded;
     * otherwise true, meaning the deletion was accepted, not finished. An existing file is removed
     * on a FileDeleteTask, and only a successful callback clears the flag, sets READY and
     * broadcasts DELETED. A missing file just has its state reset, with no broadcast. An empty
     * path changes nothing yet still returns true.
     */
    public boolean delete(String key) {
        if (cache == null || key == null || key.length() <= 0)
            return false;
        if (!NetworkUtils.isAvailable())
            return false;
        if (!cache.isDownloaded(key))
            return false;
        final String path = cache.getPath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        if (success) {
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, CacheItem.CacheStatus.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(
                                key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cache.setDownloaded(key, false);
                cache.setStatus(key, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL request. When FileDownloader's CANCELLED
     * broadcast arrives, the downloader receiver does the status and counter bookkeeping.
     */
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", uri);
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * With no registered map for the name, a fresh empty map becomes active, is registered, and
     * startLoader is asked to read the file; a later LOADED for this current name calls back in
     * with merge. With a registered map, its listeners are rewired to this service, the previous
     * active map is merged into it when merge is true and the two differ, and it becomes active.
     * The merge flag only affects that second branch.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            // new cache
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // already registered cache
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (merge && cache != null && cacheMap != cache)
                cacheMap.merge(cache);
            cache = cacheMap;
        }
        // The name is updated in both branches, so later downloads and cancels are tagged with it.
        currentFileName = filename;
    }

    /**
     * A load for a name already in flight is not started twice, and loadingFileName stays set
     * until the loader receiver clears it. Starting the name held in pendingLoadName also clears
     * that field.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(pendingLoadName))
                pendingLoadName = "";
        }
    }

    /**
     * Only one save per name runs at a time, and a repeat call for the name being saved is
     * dropped. The intent carries only the file name, so the map is registered under that name
     * first. saveStartMillis is the value lastSaveMillis takes on SAVED. Starting a different name
     * replaces savingFileName, so the saver receiver matches only the most recently started save.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cacheMap);
                intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartMillis = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from Android O and startService before
                // it. On O and later, the started service must call startForeground soon after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Example: last status change at 5000 ms and last save at 4000 gives true. A save stamped at
     * 6000 gives false until the next change. When SAVED arrives, lastSaveMillis takes the time
     * the saver started, so changes made while it runs still count as unsaved.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Called when the foreground counter reaches zero and from onDestroy. It saves only the active
     * map, under currentFileName.
     */
    private void saveCacheIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Empty or null names are ignored, and a null map removes the name's entry. The registry is
     * created on the first valid call, even one that only removes.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<>();
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when the name is not registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0)
            return null;
        return cacheMaps == null ? null : cacheMaps.get(filename);
    }
    
    /**
     * Writes a notfound_ flag for the name into the service's private preferences;
     * loadCacheFileNameMerge reads it and skips the name. apply writes in the background, and this
     * class never writes the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
    
    /**
     * Sent for a finished download in the active map, and also by the updater receiver for
     * downloads saved into another cache file.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with FILE set to an empty string. It is used when no message or specific URI
     * is available, as for failed saves and loads.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The name or URI goes under the FILENAME extra, not FROM_URI. This is used for cancelled
     * saves and loads.
     */
    void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that the map for this file name has been adopted, either by switching to it or by
     * merging it in.
     */
    void broadcastLoaded(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the map's delete listener and by the callback in delete.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Answer to a download request whose file is already on disk; nothing is fetched.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Built once and reused, so text and progress set for one use carry into the next unless
     * overwritten; download clears the text before showing it. The channel id matches the one
     * created in onCreate, and setOnlyAlertOnce keeps repeated progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }


    /**
     * Turns FileDownloader broadcasts into map and counter updates. A result belongs to the active
     * map when its AUDIO_CACHE_FILENAME equals currentFileName; otherwise it is applied only if
     * the active map already holds the URI. The handlers are separate ifs, but each broadcast has
     * one action, so at most one of them runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            String audioCacheFileName = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUDIO_CACHE_FILENAME");
            boolean audioCacheValid = false;
            if (audioCacheFileName != null && audioCacheFileName.equals(currentFileName))
                audioCacheValid = true;
            
            if ("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                // Re-adding the URI keeps it pending for the final handler, and the set holds it
                // only once.
                if (fromUri != null && fromUri.length() > 0 && (audioCacheValid || cache.contains(fromUri))) {
                    String path = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (audioCacheValid || cache.contains(fromUri)) {
                        String path = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY", false)) {
                            PendingIntent extraIntent = intent.getParcelableExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY_INTENT");
                            if (extraIntent != null) {
                                try {
                                    // A PendingIntent cancelled by its creator throws
                                    // CanceledException. Autoplay is then skipped, and the result
                                    // is still recorded.
                                    extraIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        
                        // Evaluated before the URI is removed, because isPending would be false
                        // afterwards. Example: two downloads running give a count of 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, which saves the map if changed and removes the notification.
                        boolean decrement = audioCacheValid || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs in addition to the block above when the name differs but the
                    // active map also holds the URI, so both maps can record the download. The
                    // updater gets a copy of every original extra, plus the cache name, key and
                    // path under its own keys. All three must be non-empty.
                    if (!audioCacheValid) {
                        // the request was made for another cache file; hand the download to the updater
                        String path = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && path != null && !path.isEmpty()) {
                            
                            Intent updaterIntent = new Intent("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            Bundle extras = intent.getExtras();
                            updaterIntent.putExtras(extras);
                            updaterIntent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (audioCacheValid || cache.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH");
                    String progressText = path;
                    if (progressText == null)
                        progressText = "";
                    else {
                        // Only the last path segment is shown, so "/sdcard/Music/song.mp3" becomes
                        // "song.mp3". Backslash is tried only when no forward slash exists, and a
                        // name with neither stays whole.
                        int slash = progressText.lastIndexOf('/');
                        if (slash < 0)
                            slash = progressText.lastIndexOf('\\');
                        if (slash >= 0)
                            progressText = progressText.substring(slash + 1);
                    }
                    // This uses the same id as the foreground notification, so it updates the
                    // shown notification in place instead of adding one. Missing byte extras
                    // default to 0.
                    Notification notif = getNotificationBuilder()
                        .setContentText(progressText)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notif);
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (audioCacheValid || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only results for the active file or for a pending URI lower the counter, and
                    // the clamp keeps it from going below zero.
                    if (audioCacheValid || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (audioCacheValid || cache.contains(fromUri))) {
                    // The downloader's message is forwarded when present; otherwise a generic
                    // error with an empty FILE is sent.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else
                        broadcastError();
                    if (audioCacheValid || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on the save recorded in savingFileName, so results from earlier or replaced saves
     * are ignored. SAVED, CANCELLED and ERROR each clear savingFileName and then start any load
     * that was waiting on the save; only SAVED moves lastSaveMillis.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveMillis = saveStartMillis;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles loader results. A MERGE_AND_DELETE load brings another file's map into the active
     * one. A plain load is adopted only when it belongs to currentFileName, and results for other
     * names are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.MERGE_AND_DELETE", false)) {
                        // merge the loaded map with the current one, then delete its file
                        boolean loaded = false;
                        // Only a different file whose map is registered gets merged. If getCache
                        // finds nothing, this branch sends no LOADED broadcast.
                        boolean differentFile = filename.length() > 0 && !filename.equals(currentFileName);
                        if (differentFile) {
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                loaded = true;
                                // merge the current cache map into the new cache map
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != cache && cache != null)
                                    cacheMap.merge(cache);
                                cache = cacheMap;
                                // Registering under currentFileName makes the merged map the one
                                // saved for the active file.
                                registerCache(currentFileName, cache);
                                // delete the file
                                File file = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs on a FileDeleteTask and its
                                // outcome is ignored, because the flag and the registry removal
                                // below happen either way.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // mark the cache file name as not found
                                markNotFound(AudioCacheService.this, filename);
                                // release the cache
                                if (filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                        if (loaded) {
                            // Stamping a change makes hasChangesSinceSave true, so the next
                            // saveCacheIfChanged writes the merged map.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // switch to the loaded map when it belongs to the current cache file
                        if (filename.equals(currentFileName)) {
                            // When the name is registered, the active map's entries are merged
                            // into that map before it becomes active.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadName))
                                pendingLoadName = "";
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                // Only the load in flight is reported, and its name is cleared so the same file
                // can be requested again.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.MERGE_AND_DELETE", false)) {
                    // it's not an error if the file doesn't exist when it's merge&delete.  mark it
                    // as not found, so it's not queried later
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    // For a plain load, only the load in flight raises an error and frees
                    // loadingFileName for another attempt.
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.MERGE_AND_DELETE", false)) {
                    // likewise, it's not an error if there's an error when it's merge&delete
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Reports that FileDownloader has begun fetching this URI into the given path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that the save in flight finished for this file name.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * These accessors delegate to the active map. When it is null, as after onDestroy, they fall
     * back to an empty item, false or "".
     */
    public CacheItem getItem(String uri) {
        if (cache != null) return cache.getItem(uri);
        return CacheItem.empty();
    }
    
    public boolean contains(String uri) {
        if (cache != null) return cache.contains(uri);
        return false;
    }
    
    public boolean isDownloaded(String uri) {
        if (cache != null) return cache.isDownloaded(uri);
        return false;
    }
    
    public String getPath(String uri) {
        if (cache != null) return cache.getPath(uri);
        return "";
    }
    
    public String getFileName(String uri) {
        if (cache != null) return cache.getFileName(uri);
        return "";
    }
    
    /**
     * Plain download with no overwrite, no autoplay and no extra intent.
     */
    public boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * The setters do nothing while there is no active map.
     */
    public void setProgress(String uri, int value) {
        if (cache != null) cache.setProgress(uri, value);
    }
    
    public void setDownloaded(String uri, boolean value) {
        if (cache != null) cache.setDownloaded(uri, value);
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(uri, status);
    }

    public void setProgress(String uri, int progress, CacheItem.CacheStatus status) {
        if (cache != null) cache.setProgress(uri, progress, status);
    }
    
    /**
     * Handles AudioCacheUpdater results for downloads made under another cache file. SAVED sends
     * the autoplay intent if asked and broadcasts DOWNLOADED for every non-empty key; for a
     * pending key it also lowers the counter with the same zero rule as the downloader receiver.
     * CANCELLED and ERROR only do the pending and counter bookkeeping and broadcast nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.PATH");

                    if (intent.getBooleanExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY", false)) {
                        PendingIntent extraIntent = intent.getParcelableExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.AUTOPLAY_INTENT");
                        if (extraIntent != null) {
                            try {
                                extraIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    
                    // There is no file-name match here, so isPending alone decides whether this
                    // result lowers the counter.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            
            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            
            if ("com.dormeria.lagu_tiktok_2020_lengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dormeria.lagu_tiktok_2020_lengkap.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
