/*
 * Drives Audio103988_PlaylistManager's SAVE, LOAD, EXPAND and CANCEL actions and checks their
 * broadcasts, their stored status and the files they write. Most tests go through ServiceHost,
 * which runs each intent to the end and collects the local broadcasts. The cancel and status tests
 * build the service themselves, so that onHandleIntent runs directly on the test thread and the
 * status can be read at the point where work stopped. The shared playlist is static, so every test
 * starts from null and sets it itself; SAVE and EXPAND work on it, and LOAD replaces it.
 */
package com.belvevia.christmassonginstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric supplies the application, its resources and its private file storage, which SAVE and
 * LOAD use.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Written out in full, since extras must match the manager's keys exactly or they are ignored.
     */
    private static final String EXTRA = "com.belvevia.christmassonginstrumental.PlaylistManager.extra.";

    private final ServiceHost host = new ServiceHost();
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The shared playlist outlives a test, so clearing it keeps one test's playlist out of the
        // next.
        Audio103988_PlaylistManager.setSharedPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The action name is the manager's prefix followed by "action." and the name, such as "SAVE".
     * The explicit component lets ServiceHost find the class to start.
     */
    private Intent intent(String action) {
        return new Intent(Audio103988_PlaylistManager.getActionPrefix() + "action." + action, null, application,
                Audio103988_PlaylistManager.class);
    }

    /**
     * Files, titles and descriptions always come from the app's own arrays, and only the types
     * array varies. That lets a test pass an array of another length to force ERROR_EXPANDING.
     */
    private Intent expandIntent(int typesResId) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", typesResId);
    }

    /** The names of the broadcasts sent so far, without the manager's prefix. */
    private List<String> sent() {
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : host.broadcasts) {
            // Strips the prefix and "broadcast." and appends any STATUS extra after a space. For
            // example, a PLAYLIST_NOT_LOADED broadcast with STATUS set to STALE becomes
            // "PLAYLIST_NOT_LOADED STALE".
            result.add(broadcast.getAction().replace(Audio103988_PlaylistManager.getActionPrefix() + "broadcast.", "")
                    + (broadcast.hasExtra(EXTRA + "STATUS") ? " " + broadcast.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return result;
    }

    /**
     * A one-track playlist with no description, so the round trip can also show that an unset
     * field comes back null.
     */
    private static Playlist playlist() {
        Playlist.ExpandTask task = new Playlist.ExpandTask("p1", "christmas");
        task.title = "Christmas";
        task.author = "Belvevia";
        task.coverImage = "cover.png";
        return task.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"song"}).build();
    }

    @Test
    public void saveWritesTheSharedPlaylist() throws Exception {
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        assertEquals(List.of("PLAYLIST_SAVED"), sent());
        // The status is persisted, so readStatus reads it from the application rather than from
        // the service.
        assertEquals(PlaylistStatus.SAVED, Audio103988_PlaylistManager.readStatus(application));
        assertTrue(application.getFileStreamPath("list.dat").length() > 0);
    }

    @Test
    public void loadReadsBackWhatWasSaved() throws Exception {
        Playlist saved = playlist();
        Audio103988_PlaylistManager.setSharedPlaylist(saved);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        Audio103988_PlaylistManager.setSharedPlaylist(null);

        // createLoadIntent builds the same LOAD intent by hand that the tests otherwise assemble
        // from the action and the FILENAME extra.
        host.start(Audio103988_PlaylistManager.createLoadIntent(application, "list.dat"));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals("p1", host.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio103988_PlaylistManager.getSharedPlaylist();
        // The loaded playlist is published to AudioService as the very same object, not a copy.
        assertSame(loaded, AudioService.loadedPlaylist);
        // A successful load leaves the status FRESH rather than SAVED.
        assertEquals(PlaylistStatus.FRESH, Audio103988_PlaylistManager.readStatus(application));
        assertEquals(List.of("p1", "christmas", "Christmas", "Belvevia", "cover.png"),
                List.of(loaded.id, loaded.name, loaded.title, loaded.author, loaded.coverImage));
        assertNull(loaded.description);
        Playlist.Track track = loaded.tracks.get(0);
        assertEquals(1, loaded.tracks.size());
        assertEquals(List.of("a.mp3", "A", "first", "song"), List.of(track.file, track.title, track.description, track.type));
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        // Waiting 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS below, so that load
        // reports STALE instead of loading.
        Thread.sleep(20);
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        host.start(Audio103988_PlaylistManager.createLoadIntent(application, "none.dat"));
        // An empty file name gives an ERROR broadcast, while a name with no file behind it gives
        // PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND",
                "ERROR ERROR_LOADING"), sent());
    }

    @Test
    public void loadReportsAnUnreadableFile() throws Exception {
        // A file of zero bytes exists but cannot be read as a playlist.
        application.openFileOutput("bad.dat", 0).close();
        host.start(Audio103988_PlaylistManager.createLoadIntent(application, "bad.dat"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
    }

    @Test
    public void expandRebuildsTheSharedPlaylistFromTheArrays() throws Exception {
        Playlist parent = playlist();
        Audio103988_PlaylistManager.setSharedPlaylist(parent);
        // The rebuild keeps the parent's title but takes its tracks from the arrays, one per entry
        // in the files array.
        host.start(expandIntent(R.array.playlist_track_types));
        Playlist expanded = Audio103988_PlaylistManager.getSharedPlaylist();
        assertEquals(PlaylistStatus.EXPANDED, Audio103988_PlaylistManager.readStatus(application));
        // Like a load, an expand publishes its result to AudioService as the same object.
        assertSame(expanded, AudioService.expandedPlaylist);
        assertEquals("Christmas", expanded.title);
        String[] files = application.getResources().getStringArray(R.array.playlist_track_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);

        // With SAVE_AFTER_EXPANDING and a FILENAME, one EXPAND command also saves, so
        // PLAYLIST_SAVED follows the second PLAYLIST_EXPANDED.
        host.start(expandIntent(R.array.playlist_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.dat"));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertTrue(application.getFileStreamPath("expanded.dat").exists());
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnequalArrays() throws Exception {
        // No shared playlist is set yet, so there is nothing to expand.
        host.start(expandIntent(R.array.playlist_track_types));
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        // The platform's phoneTypes array differs in length from the app's track arrays. The error
        // broadcast still carries the playlist's id.
        host.start(expandIntent(android.R.array.phoneTypes));
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), sent());
        assertEquals("p1", host.broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void saveFailsWithoutPlaylistOrFileName() throws Exception {
        // SAVE fails both with no playlist and with no file name, and neither attempt creates
        // list.dat.
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        host.start(intent("SAVE"));
        assertEquals(List.of("ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), sent());
        assertFalse(application.getFileStreamPath("list.dat").exists());
    }

    @Test
    public void cancelEndsTheLoadAndTheExpandUnderWay() {
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        // Built outside ServiceHost, so onHandleIntent runs synchronously on the test thread and
        // the command order is exactly as written.
        Audio103988_PlaylistManager service = Robolectric.buildIntentService(Audio103988_PlaylistManager.class).create().get();
        // The CANCEL goes through onStartCommand before any work runs, and it ends both the load
        // and the expand that follow.
        service.onStartCommand(intent("CANCEL"), 0, 1);
        service.onHandleIntent(Audio103988_PlaylistManager.createLoadIntent(application, "list.dat"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio103988_PlaylistManager.readStatus(application));
        service.onHandleIntent(expandIntent(R.array.playlist_track_types));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio103988_PlaylistManager.readStatus(application));
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        // Before any command has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio103988_PlaylistManager.readStatus(application));
        Audio103988_PlaylistManager.setSharedPlaylist(playlist());
        Audio103988_PlaylistManager service = Robolectric.buildIntentService(Audio103988_PlaylistManager.class).create().get();
        // An EXPAND whose arrays are missing stops while expanding.
        assertThrows(Resources.NotFoundException.class, () -> service.onHandleIntent(intent("EXPAND")));
        assertEquals(PlaylistStatus.EXPANDING, Audio103988_PlaylistManager.readStatus(application));
        assertTrue(Audio103988_PlaylistManager.isExpanding(application));
        // isLoading is also true while the status is EXPANDING; that status counts for all three
        // queries here.
        assertTrue(Audio103988_PlaylistManager.isLoading(application));
        assertTrue(Audio103988_PlaylistManager.isSavingOrExpanding(application));
        // A completed SAVE moves the status out of EXPANDING, so both queries turn false.
        service.onHandleIntent(intent("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"));
        assertFalse(Audio103988_PlaylistManager.isLoading(application));
        assertFalse(Audio103988_PlaylistManager.isExpanding(application));
    }
}
