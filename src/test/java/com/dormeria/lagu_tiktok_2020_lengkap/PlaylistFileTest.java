/*
 * Checks the ways PlaylistFile yields no playlist: a missing file throws, a file without a header
 * is marked failed, a cancel before readHeader leaves the timestamp at 0, and a cancel between
 * readHeader and readPlaylist makes readPlaylist return null.
 */
package com.dormeria.lagu_tiktok_2020_lengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {

    @Test
    public void missingHeaderlessAndCancelledFilesGiveNoPlaylist() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().readHeader(context, "missing"));

        try (OutputStream out = context.openFileOutput("headerless", Context.MODE_PRIVATE)) {
            // A body line with no header in front of it.
            out.write("id=pl\n".getBytes("ISO-8859-1"));
        }
        Playlist.PlaylistFile headerless = new Playlist.PlaylistFile();
        headerless.readHeader(context, "headerless");
        assertTrue(headerless.hasFailed());

        // write produces a file with a valid header, so the remaining cases differ only in when
        // the state is set to CANCELLED.
        new Playlist.PlaylistFile(new Playlist("pl", "Title")).write(context, "written");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.readHeader(context, "written");
        assertEquals(0, cancelled.timestamp);
        Playlist.PlaylistFile cancelledAfterHeader = new Playlist.PlaylistFile();
        cancelledAfterHeader.readHeader(context, "written");
        assertTrue(cancelledAfterHeader.isPending());
        // Cancelling after the header was read, while the file is still pending, must stop
        // readPlaylist.
        cancelledAfterHeader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        assertNull(cancelledAfterHeader.readPlaylist(context));
        assertTrue(cancelledAfterHeader.isCancelled());
    }
}
