/*
 * Exercises AudioCacheService under Robolectric against a loopback HTTP server. setUp serves four
 * paths (a normal WAV, a slow WAV, an HTML page and a 404), records every local broadcast the
 * cache sends into received, binds the service to reach its instance and makes "cache" the current
 * cache file. Each test then drives the service through startService intents or direct calls and
 * waits on host.runUntil for the broadcast or status it expects before checking files, item status
 * and the saved index. Because got returns the first match, tests clear received before a step
 * whose broadcast may already have arrived.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.AndroidHost;

/** The jobs of AudioCacheService, as the app starts and binds it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Extra and action names are these prefixes plus a suffix, as in EXTRA + "FROM_URI" or ACTION
     * + "DOWNLOAD".
     */
    static final String EXTRA = "com.dormeria.lagu_tiktok_2020_lengkap.extra.";
    static final String ACTION = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.action.";
    private static final String BROADCAST = "com.dormeria.lagu_tiktok_2020_lengkap.AudioCache.broadcast.";
    /**
     * 200 KiB of zeros; respond writes it as 25 chunks of 8192 bytes, so at 40 ms per chunk
     * /slow.wav takes about one second, long enough to cancel it midway.
     */
    private static final byte[] TRACK = new byte[200 * 1024];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write so got can walk the list while a broadcast is being added to it.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Counts hits on /track.wav from the server's threads, which is how the tests show that a
     * second download makes no new request.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    private AndroidHost host;
    private HttpServer server;
    private String track;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        host = new AndroidHost();
        // Port 0 lets the system pick a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.wav", exchange -> {
            trackRequests.incrementAndGet();
            respond(exchange, 200, "audio/wav", TRACK, 0);
        });
        server.createContext("/slow.wav", exchange -> respond(exchange, 200, "audio/wav", TRACK, 40));
        server.createContext("/page.html", exchange -> respond(exchange, 200, "text/html", "<html/>".getBytes(), 0));
        server.createContext("/missing.wav", exchange -> respond(exchange, 404, "text/plain", "gone".getBytes(), 0));
        server.start();
        track = url("/track.wav");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "CANCELLED", "DELETED",
                "ERROR", "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + broadcast);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        host.service(AudioCacheService.class);
        final List<IBinder> binders = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.add(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // bindService connects asynchronously, so the binder is only there once onServiceConnected
        // has run.
        host.runUntil(() -> !binders.isEmpty());
        // The cast works because the service lives in the same process and hands back its
        // ServiceBinder.
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) binders.get(0);
        cache = binder.getService();
        AudioCacheService.registerCache("cache", null);
        cache.registerCacheFileName("cache");
        // With no "cache" file on disk yet, switching to it ends in an ERROR broadcast, as loading
        // "nofile" does in loadSwitchAndMergeCacheFiles; waiting for it and then clearing keeps
        // that broadcast out of every test.
        host.runUntil(() -> got("ERROR") != null);
        received.clear();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the port at once, including connections a cancelled download left
        // open.
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheTrackOnceAndSavesTheIndex() throws Exception {
        // The service is expected to send this PendingIntent once the autoplay download is done;
        // the check on getBroadcastIntents confirms it was fired.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", track).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Delivers the DOWNLOAD intent first; the direct download call for the same track must
        // still return true, and trackRequests staying at 1 shows the two requests led to a single
        // fetch.
        host.runStartedServices();
        assertTrue(cache.download(track));
        host.runUntil(() -> got("SAVED") != null);

        assertEquals(track, got("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        String path = got("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(cache.getPath(track), path);
        assertEquals(new File(path).getName(), cache.getFileName(track));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isDownloaded(track));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(track).status);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // An index line holds the URI, the file path and the downloaded flag, separated by tabs.
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("cache").toPath())).contains(track + "\t" + path + "\ttrue"));
        assertEquals(1, trackRequests.get());

        // Clearing first makes got see only the broadcasts of the repeat download, which must
        // answer ALREADY_IN_CACHE without touching the server.
        received.clear();
        cache.download(track);
        host.runUntil(() -> got("ALREADY_IN_CACHE") != null);
        assertEquals(1, trackRequests.get());
    }

    @Test
    public void aRejectedTypeOrAnHttpErrorEndsAsError() {
        // Each case pairs a path with text the error message must contain: the rejected content
        // type for the page, the status code for the missing file.
        for (String[] failure : new String[][] {{"/page.html", "text/html"}, {"/missing.wav", "404"}}) {
            received.clear();
            String uri = url(failure[0]);
            cache.download(uri);
            host.runUntil(() -> got("ERROR") != null);
            assertTrue(got("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(failure[1]));
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(uri).status);
            // A failed download must leave no partial file at its cache path.
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsADownloadInProgressAndRemovesItsFile() {
        String slow = url("/slow.wav");
        cache.download(slow);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is running, not one still
        // queued.
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        cache.cancelDownload(slow);
        host.runUntil(() -> cache.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(cache.getPath(slow)).exists());
        assertEquals(null, got("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        cache.download(track);
        host.runUntil(() -> got("DOWNLOADED") != null);
        String path = cache.getPath(track);
        // Deleting goes through an intent; the DELETED broadcast reports the removed file in
        // TO_PATH.
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", track));
        host.runUntil(() -> got("DELETED") != null);
        assertEquals(path, got("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(track));
    }

    @Test
    public void saveCacheWritesTheIndexAndSkipsAnUnchangedOneWhenAsked() throws Exception {
        // Setting progress on an unknown URI creates its entry and sends STATUS_CHANGE with the
        // URI in FILE and the status name in STATUS.
        cache.setProgress(track, 40, CacheItem.CacheStatus.QUEUED);
        host.runUntil(() -> got("STATUS_CHANGE") != null);
        assertEquals(track, got("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", got("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        Intent save = new Intent(app, AudioCacheService.class).setAction(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(save);
        host.runUntil(() -> got("SAVED") != null);
        // The whole line for an entry with no path: URI, empty path, downloaded false, status
        // QUEUED, progress 40, each field tab-separated and ending in a newline.
        assertEquals(track + "\t\tfalse\tQUEUED\t40\n", new String(Files.readAllBytes(app.getFileStreamPath("cache").toPath())));

        // The second save finds the index unchanged, so with ONLY_IF_CHANGED it must queue no
        // further service start and send no SAVED.
        received.clear();
        app.startService(save);
        host.runStartedServices();
        assertEquals(null, shadowOf(app).peekNextStartedService());
        assertEquals(null, got("SAVED"));
    }

    @Test
    public void loadSwitchAndMergeCacheFiles() throws Exception {
        // Index files use the same five tab-separated fields that the service writes.
        writeIndex("other", "http://host/a.wav\t/a.wav\ttrue\tDOWNLOADED\t100\n");
        writeIndex("third", "http://host/b.wav\t/b.wav\ttrue\tDOWNLOADED\t100\n");
        // This entry goes into the "cache" map; after the switch to "other" it must be absent from
        // the current map yet still there through getCache("cache"), since maps are kept per file
        // name.
        cache.setStatus(track, CacheItem.CacheStatus.QUEUED);
        cache.registerCacheFileName("other");
        host.runUntil(() -> got("LOADED") != null);
        assertTrue(cache.isDownloaded("http://host/a.wav"));
        assertFalse(cache.contains(track));
        assertTrue(AudioCacheService.getCache("cache").contains(track));

        received.clear();
        // Merging adds b while keeping a; the wait also requires the merged file "third" to be
        // gone from disk.
        cache.loadCacheFileNameMerge("third");
        host.runUntil(() -> got("LOADED") != null && !app.getFileStreamPath("third").exists());
        assertTrue(cache.isDownloaded("http://host/a.wav"));
        assertEquals("/b.wav", cache.getPath("http://host/b.wav"));

        received.clear();
        // Loading a file that does not exist ends in an ERROR broadcast.
        app.startService(new Intent(app, AudioCacheService.class).setAction(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "nofile"));
        host.runUntil(() -> got("ERROR") != null);
    }

    @Test
    public void aDownloadAskedForUnderAnotherCacheFileIsRecordedThere() {
        // The download starts while "cache" is current and the switch to "second" comes before it
        // finishes; the result must be recorded in the map it was asked for under.
        cache.download(track);
        cache.registerCacheFileName("second");
        host.runUntil(() -> got("DOWNLOADED") != null);
        assertTrue(AudioCacheService.getCache("cache").isDownloaded(track));
        assertFalse(cache.isDownloaded(track));
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new CopyOnWriteArrayList<>();
        // Capacity 2, with a callback given the URI, path and success of every file the map
        // deletes.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File a = File.createTempFile("lagu_a", ".wav");
        File b = File.createTempFile("lagu_b", ".wav");
        map.setPath("a", a.getPath());
        map.setDownloaded("a", true);
        map.setPath("b", b.getPath());
        map.setDownloaded("b", true);
        // Reading a makes b the least recently used entry, so adding c, the third entry, evicts b:
        // the callback gets "b true" and b's file is deleted while a's stays; the deletion is
        // asynchronous, hence the wait.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        host.runUntil(() -> !deleted.isEmpty());
        assertEquals("b true", deleted.get(0));
        assertFalse(b.exists());
        assertTrue(a.exists() && map.contains("a") && map.contains("c") && !map.contains("b"));
    }

    /**
     * Returns the first broadcast with the given suffix in arrival order, or null if none came.
     */
    private Intent got(String broadcast) {
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + broadcast)) {
                return intent;
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void writeIndex(String filename, String text) throws IOException {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Writes the body in 8192-byte chunks, flushing and sleeping pauseMillis after each, so a
     * non-zero pause spreads a download over time that a test can cancel within; PlayerScreenTest
     * reuses it for its own slow server.
     */
    static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String type, byte[] body, long pauseMillis) {
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", type);
            // Passing body.length fixes the Content-Length, so the client can tell when the body
            // is complete; every body here is non-empty.
            exchange.sendResponseHeaders(code, body.length);
            for (int offset = 0; offset < body.length; offset += 8192) {
                out.write(body, offset, Math.min(8192, body.length - offset));
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        }
    }
}
