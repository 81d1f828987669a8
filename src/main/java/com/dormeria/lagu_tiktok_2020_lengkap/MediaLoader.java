package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Resolves a track to what plays it, and reads a track's metadata.
 */
public final class MediaLoader {

    /**
     * Told of the result of resolving a track, or of why it can't be played.
     */
    public interface MediaCallback {
        void onResult(MediaResult result);

        void onError(String filename, int reason);
    }

    /**
     * The reason given when the track's file is not on the device.
     */
    static final int ERROR_FILE_NOT_FOUND = -1;
    /**
     * The reason given for a path that can't be played.
     */
    static final int ERROR_UNSUPPORTED = -3;

    private MediaLoader() {
    }

    /**
     * The track's file on the device: its download in the app's audio cache, else its own path
     * when that is no URL. Null for a URL that isn't downloaded.
     */
    static String localPath(Context context, AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(context.getString(R.string.audio_cache_file));
        if (cache != null && cache.isDownloaded(item.path)) {
            return cache.getPath(item.path);
        }
        return item.path.startsWith("http://") || item.path.startsWith("https://") ? null : item.path;
    }

    /**
     * Resolves the track: a download plays from its file, a URL that isn't downloaded from the
     * URL. A file that is missing, or a path that can't be played, goes to onError().
     */
    static void load(Context context, AudioItem item, MediaCallback callback) {
        String path = localPath(context, item);
        if (path == null) {
            callback.onResult(new MediaResult(item.path));
        } else if (path.isEmpty() || path.contains("://")) {
            callback.onError(item.path, ERROR_UNSUPPORTED);
        } else if (!new File(path).exists()) {
            callback.onError(path, ERROR_FILE_NOT_FOUND);
        } else {
            callback.onResult(new MediaResult(path));
        }
    }

    private static String metadata(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /**
     * Reads the title, artist and album of a file off the main thread, then hands them to the
     * callback on the main thread, or runs onFailure there when the file can't be read.
     */
    static void readTrackInfo(final String path, final TrackInfoCallback callback, final Runnable onFailure) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                final TrackInfo trackInfo = new TrackInfo(metadata(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                        metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        metadata(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM));
                mainThread.post(() -> callback.onTrackInfo(trackInfo));
            } catch (RuntimeException e) {
                mainThread.post(onFailure);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
