/*
 * Runs each of three playlist manager IntentServices, found by name, through the same intents and
 * checks the local broadcasts and the static playlist they leave. Intents are built with prefix()
 * and go to a service through handle(). handle() calls onHandleIntent on the test thread and then
 * idles the main looper so that received fills. Results are read with expect(), current() or
 * query(). The current playlist is static state of each manager class, so setUp clears it before
 * every test.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each job of the three playlist managers, through their intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys take this one prefix for all three managers, while actions and broadcasts take
     * each manager's own prefix().
     */
    private static final String EXTRA = "com.dormeria.lagu_tiktok_2020_lengkap.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each name picks the class Audioplayer_ plus the name plus _PlaylistManager in setUp, and
        // its matching static accessors in prefix(), current() and setCurrent().
        return Arrays.asList(new Object[][] {{"1600780526_cc82d1dfc4"}, {"1600780178_3e50451c1f"}, {"1600779372_53cac83ae9"}});
    }

    private final String name;
    /**
     * Holds the broadcasts delivered since the last handle() call, in delivery order.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;
    private Class<? extends IntentService> manager;

    public PlaylistManagerTest(String name) {
        this.name = name;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        manager = (Class<? extends IntentService>) Class.forName(
                "com.dormeria.lagu_tiktok_2020_lengkap.Audioplayer_" + name + "_PlaylistManager");
        IntentFilter filter = new IntentFilter();
        // A filter with a category still matches intents that carry none, while an intent carrying
        // the default category matches only if the filter lists it, so both kinds get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + broadcast);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Drops any playlist a previous test left in the manager class.
        setCurrent(null);
    }

    @Test
    public void loadGivesAFreshPlaylistAndOtherwiseSaysWhyNot() throws Exception {
        long now = System.currentTimeMillis();
        // The escaped colon in the body must come back unescaped, as the path check shows. Stamped
        // 1000 ms ago against a max age of 60000, the file is fresh.
        writeFile("fresh", now - 1000, "id=pl\ntitle=Title\ntracks=1\ntrack.0.path=http\\://host/a.wav\n");
        run(load("fresh", 60000));
        expect("PLAYLIST_LOADED", "PLAYLIST_ID", "pl");
        assertEquals("http://host/a.wav", current().tracks.get(0).path);

        writeFile("old", now - 120000, "id=old\n");
        run(load("old", 60000));
        // Stamped 120000 ms ago, twice the max age of 60000.
        expect("PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        writeFile("future", now + 120000, "id=future\n");
        run(load("future", 60000));
        // The test expects a stamp two minutes ahead to count as stale too, so a negative age does
        // not pass.
        expect("PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        run(load("missing", 0));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        // Stamped now with a max age of 0, yet expected to fail at parsing rather than as STALE,
        // since the track count is not a number.
        writeFile("broken", now, "tracks=many\n");
        run(load("broken", 0));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        // The body's timestamp=none follows the stamp that writeFile() writes, and ERROR_LOADING
        // shows that this later, unreadable value is the one taken.
        writeFile("unstamped", now, "timestamp=none\n");
        run(load("unstamped", 0));
        expect("PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        assertEquals(false, query("isLoadingOrExpanding"));
        // An empty filename gives the general ERROR broadcast, not PLAYLIST_NOT_LOADED.
        run(load("", 0));
        expect("ERROR", "STATUS", "ERROR_LOADING");
        // None of the failed loads replaced the playlist loaded from fresh.
        assertEquals("pl", current().id);
    }

    @Test
    public void expandAddsTheTracksKeepsTheSettingsAndSaves() throws Exception {
        Playlist source = new Playlist("pl", "Title");
        source.filesResource = 1;
        source.titlesResource = 2;
        source.descriptionsResource = 3;
        source.trackTypesResource = 4;
        source.description = "description";
        source.artwork = "artwork";
        source.author = "author";
        source.copyright = "copyright";
        source.autoRepeat = true;
        source.shuffle = true;
        source.expectedItemCount = 5;
        source.currentIndex = 6;
        setCurrent(source);
        // Tracks come from the four string arrays named in expand(). This extra also saves the
        // result under the filename, hence two broadcasts.
        run(expand("expanded.playlist").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        expect("PLAYLIST_EXPANDED", "PLAYLIST_ID", "pl");
        expect("PLAYLIST_SAVED", "FILENAME", "expanded.playlist");
        Playlist expanded = current();
        // The expanded playlist is the very object the audio service holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals("Title", expanded.title);
        assertEquals(3, expanded.tracks.size());
        AudioItem second = expanded.tracks.get(1);
        assertEquals("http://127.0.0.1:8765/tiktok/lagu_2.wav", second.path);
        assertEquals("Lagu TikTok 2", second.name);
        assertEquals("The second song of the TikTok 2020 playlist", second.description);
        assertEquals("audio", second.trackType);
        List<Object> settings = settings(expanded);
        // retainAll keeps each expanded value that equals any source value, so 4 counts values
        // rather than fields. For example, a true autoRepeat matches the source's true shuffle as
        // well.
        settings.retainAll(settings(source));
        assertEquals(4, settings.size());

        // Reading back the file that expansion saved must give the same twelve settings and track
        // texts.
        run(load("expanded.playlist", 0));
        Playlist loaded = current();
        assertEquals(settings(expanded), settings(loaded));
        assertEquals(second.description, loaded.tracks.get(1).description);

        setCurrent(null);
        run(expand("none.playlist"));
        expect("ERROR", "STATUS", "ERROR_EXPANDING");
    }

    @Test
    public void expandWithoutItsArraysStaysExpandingForTheStatusQueries() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, query("readStatus"));
        setCurrent(new Playlist("pl", "Title"));
        // Without the array id extras the resource lookup throws, and ReflectionHelpers passes
        // that runtime exception out of onHandleIntent to assertThrows.
        assertThrows(Resources.NotFoundException.class,
                () -> run(new Intent(prefix() + "action.EXPAND", null, context, manager)));
        // The throw leaves the status at EXPANDING, so every combined query that covers expanding
        // answers true.
        assertEquals(PlaylistStatus.EXPANDING, query("readStatus"));
        assertEquals(true, query("isExpanding"));
        assertEquals(true, query("isLoadingOrExpanding"));
        assertEquals(true, query("isSavingOrExpanding"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        setCurrent(new Playlist("pl", "Title"));
        run(new Intent(prefix() + "action.SAVE", null, context, manager).putExtra(EXTRA + "FILENAME", "saved"));
        expect("PLAYLIST_SAVED", "FILENAME", "saved");
        assertEquals(PlaylistStatus.SAVED, query("readStatus"));
        // Once the save is done, the saving-or-expanding query is false again.
        assertEquals(false, query("isSavingOrExpanding"));
        assertTrue(context.getFileStreamPath("saved").exists());

        setCurrent(null);
        run(new Intent(prefix() + "action.SAVE", null, context, manager).putExtra(EXTRA + "FILENAME", "saved"));
        // Saving with no current playlist fails with ERROR_SAVING.
        expect("ERROR", "STATUS", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansion() throws Exception {
        // A fresh file exists, so a cancelled load below comes from the cancel, not from a missing
        // or stale file.
        writeFile("fresh", System.currentTimeMillis(), "id=pl\n");
        setCurrent(new Playlist("pl", "Title"));
        // One instance serves all three intents, unlike run(), which builds a new one per intent,
        // so the cancel reaches the later ones.
        IntentService service = Robolectric.buildIntentService(manager).create().get();
        // The cancel goes in through onStartCommand and is expected to act before the load and the
        // expansion are handled.
        service.onStartCommand(new Intent(prefix() + "action.CANCEL", null, context, manager), 0, 1);
        handle(service, load("fresh", 0));
        expect("ERROR", "STATUS", "CANCELLED_LOADING");
        handle(service, expand("expanded"));
        expect("ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertFalse(context.getFileStreamPath("expanded").exists());
    }

    /**
     * The three classes name their prefix getter differently, and the default branch serves the
     * third name.
     */
    private String prefix() {
        switch (name) {
            case "1600780526_cc82d1dfc4": return Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.getActionPrefix();
            case "1600780178_3e50451c1f": return Audioplayer_1600780178_3e50451c1f_PlaylistManager.getPrefix();
            default: return Audioplayer_1600779372_53cac83ae9_PlaylistManager.getActionPrefix();
        }
    }

    private Playlist current() {
        switch (name) {
            case "1600780526_cc82d1dfc4": return Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.getLoadedPlaylist();
            case "1600780178_3e50451c1f": return Audioplayer_1600780178_3e50451c1f_PlaylistManager.getCurrentPlaylist();
            default: return Audioplayer_1600779372_53cac83ae9_PlaylistManager.getCurrentPlaylist();
        }
    }

    private void setCurrent(Playlist playlist) {
        switch (name) {
            case "1600780526_cc82d1dfc4": Audioplayer_1600780526_cc82d1dfc4_PlaylistManager.setLoadedPlaylist(playlist); break;
            case "1600780178_3e50451c1f": Audioplayer_1600780178_3e50451c1f_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audioplayer_1600779372_53cac83ae9_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Object query(String method) throws Exception {
        // Each query is a static method taking a ContextWrapper, which the Application is, so
        // invoke gets null for the instance.
        return manager.getDeclaredMethod(method, ContextWrapper.class).invoke(null, context);
    }

    private Intent load(String filename, long maxAge) {
        return new Intent(prefix() + "action.LOAD", null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String filename) {
        return new Intent(prefix() + "action.EXPAND", null, context, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void run(Intent intent) {
        // create() runs onCreate before the intent is handled.
        handle(Robolectric.buildIntentService(manager).create().get(), intent);
    }

    private void handle(IntentService service, Intent intent) {
        // Clearing first leaves received holding only this intent's broadcasts.
        received.clear();
        // onHandleIntent is protected, hence reflection. Called here, it runs on the test thread
        // rather than IntentService's worker, so the work is done when it returns.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // LocalBroadcastManager delivers through the main looper, so receivers get the broadcasts
        // only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void expect(String broadcast, String extra, String value) {
        for (Intent intent : received) {
            // Only the first broadcast with this action is checked, and later ones with the same
            // action are ignored.
            if (intent.getAction().equals(prefix() + "broadcast." + broadcast)) {
                assertEquals(value, intent.getStringExtra(EXTRA + extra));
                return;
            }
        }
        throw new AssertionError("no " + broadcast + " in " + received);
    }

    private void writeFile(String filename, long timestamp, String body) throws Exception {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("timestamp=" + timestamp + "\n" + body).getBytes("ISO-8859-1"));
        }
    }

    private static List<Object> settings(Playlist p) {
        // retainAll would throw on removing from the fixed-size Arrays.asList, so the values are
        // copied into an ArrayList. Boxing makes equals compare ints and booleans by value.
        return new ArrayList<>(Arrays.asList(p.filesResource, p.titlesResource, p.descriptionsResource, p.trackTypesResource,
                p.description, p.artwork, p.author, p.copyright, p.autoRepeat, p.shuffle, p.expectedItemCount, p.currentIndex));
    }
}
