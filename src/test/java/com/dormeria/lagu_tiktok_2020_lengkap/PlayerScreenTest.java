/*
 * Drives the player screens as a user would: each one is started from its launcher entry, then
 * track cells in the R.id.tracks list are tapped or long-pressed, and the results are read from
 * AudioService's player, the audio cache map, toasts and dialogs. setUp resets the static state
 * the screens share, namely the registered cache map, each playlist manager's stored playlist and
 * AudioService.playlist, so that no test inherits another test's playlist. Tests that only check
 * what the player was given need no server; tests that need real bytes start a MusicHost, or a
 * slow HttpServer on MusicHost.PORT, for the URLs.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.AndroidHost;
import stubs.MusicHost;

/** The jobs of the player screens, started as the manifest's launcher entries. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The tiktok URLs back the screen Audioplayer_1600780526_cc82d1dfc4, the viral URL
     * Audioplayer_1600780178_3e50451c1f, and the remix URLs Audioplayer_1600779372_53cac83ae9; the
     * remix tests compare a downloaded remix track with stubs/music/lagu_1.wav.
     */
    static final String URL_1 = "http://127.0.0.1:8765/tiktok/lagu_1.wav";
    static final String URL_2 = "http://127.0.0.1:8765/tiktok/lagu_2.wav";
    static final String VIRAL_1 = "http://127.0.0.1:8765/viral/lagu_1.wav";
    static final String REMIX_1 = "http://127.0.0.1:8765/remix/lagu_1.wav";
    static final String REMIX_2 = "http://127.0.0.1:8765/remix/lagu_2.wav";

    final Application app = RuntimeEnvironment.getApplication();
    AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        host.service(AudioCacheService.class);
        // Registering the cache file again gives each test its own map under the name that cache()
        // later reads.
        AudioCacheService.registerCache(app.getString(R.string.audio_cache_file), null);
        Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1600780178_3e50451c1f_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1600779372_53cac83ae9_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @Test
    public void openingExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        // The first open must write lagu_tiktok_2020.playlist; the second open, finding that file,
        // must load three tracks into AudioService.playlist.
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        assertEquals("Lagu TikTok 2", title(screen, 1));
        host.runUntil(() -> app.getFileStreamPath("lagu_tiktok_2020.playlist").exists());

        open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        assertEquals(3, AudioService.playlist.tracks.size());
    }

    @Test
    public void tappingATrackPlaysItsUrlOrItsDownload() throws Exception {
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        // A track that is not downloaded plays its URL; once the cache marks it downloaded, a tap
        // plays the local file instead.
        cell(screen, 0).performClick();
        assertPlaying(URL_1);

        File download = downloaded(URL_2);
        cell(screen, 1).performClick();
        assertPlaying(download.getPath());
    }

    @Test
    public void aMissingFileIsToldToTheUser() {
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        // Marks the track downloaded at a path that does not exist, so playing it must fail with a
        // toast and the path kept in failedFileName.
        cache().setPath(URL_1, "/nowhere/lagu_1.wav");
        cache().setDownloaded(URL_1, true);
        cell(screen, 0).performClick();
        assertEquals("Unable to play /nowhere/lagu_1.wav", ShadowToast.getTextOfLatestToast());
        assertEquals("/nowhere/lagu_1.wav", screen.failedFileName);
    }

    @Test
    public void whenATrackEndsTheNextOnePlaysFromTheFirstStart() {
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        cell(screen, 0).performClick();
        assertPlaying(URL_1);
        // Idling the main looper for 1001 ms is taken as enough for the first track to finish,
        // after which the next track must start and currentIndex must become 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        assertPlaying(URL_2);
        assertEquals(1, AudioService.playlist.currentIndex);
    }

    @Test
    public void trackInfoShowsTheFilesMetadataOrWhatIsKnownOrThatItFailed() throws Exception {
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        String path = downloaded(URL_1).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Judul");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Penyanyi");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // The ProgressDialog shows while the metadata is read; the AlertDialog that follows lists
        // the file's tags, but Path shows the track's URL, not the local file.
        assertTrue(trackInfo(screen, 0) instanceof ProgressDialog);
        assertEquals("Name: Lagu TikTok 1\nTitle: Judul\nArtist: Penyanyi\nAlbum: Album\nComment: \nPath: " + URL_1,
                infoDialogText());

        trackInfo(screen, 1);
        // With no file to read, the tag fields are empty and the track's name becomes the action
        // bar subtitle.
        assertEquals("Name: Lagu TikTok 2\nTitle: \nArtist: \nAlbum: \nComment: \nPath: " + URL_2, infoDialogText());
        assertEquals("Lagu TikTok 2", screen.getSupportActionBar().getSubtitle());

        String broken = downloaded(URL_2).getPath();
        // Makes the retriever throw for this file, so the info request must end in the
        // unable_to_get_track_info toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        trackInfo(screen, 1);
        host.runUntil(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theOptionsMenuOpensTheSettings() {
        Audioplayer_1600780526_cc82d1dfc4 screen = open(Audioplayer_1600780526_cc82d1dfc4.class, 3);
        shadowOf(screen).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOtherScreensShowTheirOwnPlaylists() {
        assertEquals("Lagu Viral 2", title(open(Audioplayer_1600780178_3e50451c1f.class, 2), 1));
        assertEquals("Lagu Remix 2", title(open(Audioplayer_1600779372_53cac83ae9.class, 2), 1));
    }

    @Test
    public void theViralScreenPlaysAndShowsTrackInfoThroughItsOwnCallbacks() throws Exception {
        Audioplayer_1600780178_3e50451c1f screen = open(Audioplayer_1600780178_3e50451c1f.class, 2);
        // The viral screen supplies callbacks of its own types, and play and track info must still
        // work through them.
        assertTrue(screen.mediaCallback(null) instanceof Audioplayer_1600780178_3e50451c1f_MediaCallback);
        assertTrue(screen.trackInfoCallback(null) instanceof Audioplayer_1600780178_3e50451c1f_TrackInfoCallback);
        cell(screen, 0).performClick();
        assertPlaying(VIRAL_1);
        ShadowMediaMetadataRetriever.addMetadata(downloaded(VIRAL_1).getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Judul");
        trackInfo(screen, 0);
        assertEquals("Name: Lagu Viral 1\nTitle: Judul\nArtist: \nAlbum: \nComment: \nPath: " + VIRAL_1, infoDialogText());
        trackInfo(screen, 1);
        assertEquals("Lagu Viral 2", screen.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theMenuDownloadsATrackThatThenPlaysAndDeletesTheDownload() throws Exception {
        // try-with-resources stops the music server even if an assertion fails.
        try (MusicHost music = new MusicHost()) {
            Audioplayer_1600779372_53cac83ae9 screen = open(Audioplayer_1600779372_53cac83ae9.class, 2);
            menu(screen, 0, R.id.download);
            // Once the download finishes, the cell shows Downloaded and the downloaded file starts
            // playing.
            host.runUntil(() -> "Downloaded".equals(status(screen, 0)));
            String path = cache().getPath(REMIX_1);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/music/lagu_1.wav")), Files.readAllBytes(Paths.get(path)));
            assertPlaying(path);

            // Deleting the download clears the status text and removes the file.
            menu(screen, 0, R.id.delete_download);
            host.runUntil(() -> "".equals(status(screen, 0)));
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void downloadAndPlayOnADownloadedTrackPlaysItsFileAndEndsTheDownloadingNotification() throws Exception {
        try (MusicHost music = new MusicHost()) {
            Audioplayer_1600779372_53cac83ae9 screen = open(Audioplayer_1600779372_53cac83ae9.class, 2);
            menu(screen, 0, R.id.download);
            host.runUntil(() -> "Downloaded".equals(status(screen, 0)));
            cell(screen, 1).performClick();
            assertPlaying(REMIX_2);

            // Downloading a track that is already downloaded plays its file straight away and
            // leaves the status at Downloaded.
            menu(screen, 0, R.id.download);
            assertPlaying(cache().getPath(REMIX_1));
            assertEquals("Downloaded", status(screen, 0));

            menu(screen, 1, R.id.download);
            File index = app.getFileStreamPath(app.getString(R.string.audio_cache_file));
            // The index may not exist or be readable yet, so an IOException just means waiting
            // longer.
            host.runUntil(() -> {
                try {
                    return new String(Files.readAllBytes(index.toPath())).contains(REMIX_2);
                } catch (IOException e) {
                    return false;
                }
            });
            // Once track 2's download is recorded in the index, no downloading notification may
            // remain.
            assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification));
        }
    }

    @Test
    public void theMenuCancelsARunningDownloadAndAFailedOneIsTold() throws Exception {
        // The slow server takes the music port: 25 chunks of 8192 bytes at 20 ms each take about
        // half a second, long enough to see Downloading and cancel.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MusicHost.PORT), 0);
        slow.createContext("/", exchange -> AudioCacheServiceTest.respond(exchange, 200, "audio/wav", new byte[200 * 1024], 20));
        slow.start();
        Audioplayer_1600779372_53cac83ae9 screen = open(Audioplayer_1600779372_53cac83ae9.class, 2);
        try {
            menu(screen, 1, R.id.download);
            host.runUntil(() -> "Downloading".equals(status(screen, 1)));
            menu(screen, 1, R.id.cancel_download);
            host.runUntil(() -> "Cancelled".equals(status(screen, 1)));
            assertFalse(new File(cache().getPath(REMIX_2)).exists());
        } finally {
            slow.stop(0);
        }
        menu(screen, 0, R.id.download);
        host.runUntil(() -> "Download failed".equals(status(screen, 0)));
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
    }

    /**
     * The long press picks the cell that the context item then applies to; RoboMenuItem carries
     * only the item id.
     */
    void menu(Audioplayer_1600780526_cc82d1dfc4 screen, int position, int item) {
        cell(screen, position).performLongClick();
        screen.onContextItemSelected(new RoboMenuItem(item));
    }

    static String status(Audioplayer_1600780526_cc82d1dfc4 screen, int position) {
        return ((TextView) cell(screen, position).findViewById(R.id.track_status)).getText().toString();
    }

    /** Starts the screen from its launcher entry and runs the app until it shows its tracks. */
    <T extends Audioplayer_1600780526_cc82d1dfc4> T open(Class<T> type, int trackCount) {
        // Finds the manifest's launcher entry for the screen class, so the screen is started as
        // the launcher would start it.
        Intent launcher = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0)) {
            if (info.activityInfo.name.equals(type.getName())) {
                launcher = new Intent(Intent.ACTION_MAIN).setClassName(app, info.activityInfo.name);
            }
        }
        T screen = Robolectric.buildActivity(type, launcher).setup().get();
        // Waits until the list holds trackCount cells and position 0 is bound, since cell reads
        // view holders that exist only after layout.
        host.runUntil(() -> cells(screen).getChildCount() == trackCount && cells(screen).findViewHolderForAdapterPosition(0) != null);
        return screen;
    }

    static RecyclerView cells(Audioplayer_1600780526_cc82d1dfc4 screen) {
        return screen.findViewById(R.id.tracks);
    }

    static View cell(Audioplayer_1600780526_cc82d1dfc4 screen, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this is only for positions on screen.
        return cells(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    static String title(Audioplayer_1600780526_cc82d1dfc4 screen, int position) {
        return ((TextView) cell(screen, position).findViewById(R.id.track_title)).getText().toString();
    }

    AudioCacheMap cache() {
        return AudioCacheService.getCache(app.getString(R.string.audio_cache_file));
    }

    /**
     * Marks the URL downloaded at a new empty temp file, without any network, and returns that
     * file.
     */
    File downloaded(String url) throws Exception {
        File file = File.createTempFile("lagu", ".wav");
        cache().setPath(url, file.getPath());
        cache().setDownloaded(url, true);
        return file;
    }

    /**
     * Waits until AudioService's player is in the STARTED state with exactly this data source,
     * whether a URL or a file path.
     */
    void assertPlaying(String path) {
        host.runUntil(() -> {
            AudioService service = host.service(AudioService.class);
            return service.player != null && shadowOf(service.player).getState() == ShadowMediaPlayer.State.STARTED
                    && shadowOf(service.player).getDataSource().equals(DataSource.toDataSource(path));
        });
    }

    /** Picks Track info from the track's long-press menu; returns the dialog it shows first. */
    Dialog trackInfo(Audioplayer_1600780526_cc82d1dfc4 screen, int position) {
        menu(screen, position, R.id.track_info);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * ProgressDialog is itself an AlertDialog, so it is excluded explicitly to wait for the info
     * dialog that replaces it.
     */
    String infoDialogText() {
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
