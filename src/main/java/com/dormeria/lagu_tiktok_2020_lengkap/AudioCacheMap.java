package com.dormeria.lagu_tiktok_2020_lengkap;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache file, keyed by the track's URI and kept least recently used
 * first. Past its capacity it drops the least recently used entry and deletes its file.
 * <p/>
 * Its file, in the app's private files, is plain text: a line an entry, least recently used
 * first, of the key, path, downloaded flag, status and progress, separated by tabs.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * The map of no cache file.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onComplete(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    /**
     * The folder of the downloaded files: audio_cache in the temporary folder, which Android sets
     * to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for the key: its last segment, behind the key's hash so that two
     * keys don't share a file.
     */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    /**
     * The name of the key's file, or "" when it has none.
     */
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Sets the key's status; a change goes to the statusListener.
     */
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheListener.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Puts the other map's entries into this one, in their order, over any of this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * Reads the map of a cache file.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read, or holds a line that is no entry
     */
    public static AudioCacheMap read(Context context, String filename, int capacity) throws IOException {
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 5) {
                    throw new IOException("Not an audio cache entry: " + line);
                }
                CacheItem item = new CacheItem();
                item.path = fields[1];
                item.downloaded = Boolean.parseBoolean(fields[2]);
                try {
                    item.status = CacheItem.CacheStatus.valueOf(fields[3]);
                    item.progress = Integer.parseInt(fields[4]);
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                map.items.put(fields[0], item);
            }
        }
        return map;
    }

    /**
     * Writes this map to a cache file.
     */
    public synchronized void write(Context context, String filename) throws IOException {
        try (Writer writer = new OutputStreamWriter(
                context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + '\t' + item.path + '\t' + item.downloaded + '\t'
                        + item.status + '\t' + item.progress + '\n');
            }
        }
    }
}
