/*
 * Fetches HTTP resources into files on the IntentService worker thread, one intent after another,
 * and reports each step through local broadcasts built by reply() and sent by send(). A cancel
 * acts twice. onStartCommand marks its URI in the shared concurrent set as soon as the intent
 * arrives on the main thread. onHandleIntent then removes the mark when the cancel's own turn in
 * the queue comes. Between those two points the worker checks the set before starting a request
 * and before each buffer write, so only downloads of that URI queued ahead of the cancel are
 * stopped.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * carrying back the request's extras. A CANCEL for FROM_URI stops its download in progress and
 * those queued before the cancel.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.dormeria.lagu_tiktok_2020_lengkap.extra.";

    /**
     * Progress is sent once at least this many bytes have been written since the last report; with
     * full 8192-byte reads, that is every eighth read.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * URIs that a cancel has reached. The CANCEL intent is queued behind the downloads it stops,
     * and clears the mark when its own turn comes.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the download in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (uri != null) {
                cancelledUris.add(uri);
            }
        }
        // Passing the cancel on queues it as well, and its turn in onHandleIntent is what clears
        // the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String path = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel is handled before the TO_PATH check, so it needs only FROM_URI; clearing
            // the mark lets later requests for that URI download again.
            cancelledUris.remove(uri);
            return;
        }
        if (uri == null || path == null) {
            return;
        }
        if (cancelledUris.contains(uri)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        File file = new File(path);
        // Unless OVERWRITE is true, an existing file counts as downloaded and no connection is
        // opened.
        if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && file.exists()) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }

        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are turned into an IOException, so the catch below deletes the
            // file and broadcasts ERROR with this message.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // For example, "Text/HTML; charset=UTF-8" becomes "text/html" before it is looked
                // up in the list.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Not audio (" + mimeType + "): " + uri);
                }
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLengthLong();
            boolean cancelled = false;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // The check comes after a read and before its write, so the bytes just read
                    // are dropped and the partial file is deleted below.
                    if (cancelledUris.contains(uri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP_BYTES) {
                        reported = bytes;
                        send(reply(intent, "PROGRESS")
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(reply(intent, "CANCELLED"));
            } else {
                send(reply(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // The partial file is removed so that a later request without OVERWRITE does not take
            // it as downloaded.
            file.delete();
            send(reply(intent, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(Intent request, String broadcast) {
        Intent intent = new Intent(BROADCAST_PREFIX + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FROM_URI and TO_PATH among them, lets receivers match each
        // broadcast to its request.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
