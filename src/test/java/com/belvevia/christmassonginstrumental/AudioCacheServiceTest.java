/*
 * Robolectric tests of AudioCacheService and the helper services it starts. They are driven
 * through a ServiceHost that starts and stops services and keeps the local broadcasts sent. Each
 * test begins with a START intent, so the service instance exists, and then checks the map, the
 * files on disk and the broadcast list. sent() reduces broadcasts to "NAME extra" strings, so one
 * assertion compares both order and content. The map registry is static and outlives a single
 * test, which is why each test uses its own file names.
 */
package com.belvevia.christmassonginstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The prefix that all actions and extras used by the services share.
     */
    static final String PACKAGE = "com.belvevia.christmassonginstrumental.";
    static final String EXTRA = PACKAGE + "extra.";

    private final ServiceHost host = new ServiceHost();
    private Application application;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        // Every test starts from a live service instance taken from the host.
        host.start(action("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
    }

    static Intent action(String name) {
        // This is an explicit intent naming the AudioCacheService component, so it reaches that
        // service whatever its action.
        return new Intent(PACKAGE + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /** The AudioCache broadcasts sent so far, by name, with the FILENAME or FILE extra if any. */
    private List<String> sent() {
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : host.broadcasts) {
            // Only AudioCache.broadcast actions are kept, so the helper services' own broadcasts
            // are left out. The FILENAME extra is used in preference to FILE when both are
            // present.
            if (broadcast.getAction().startsWith(PACKAGE + "AudioCache.broadcast.")) {
                String extra = broadcast.hasExtra(EXTRA + "FILENAME") ? broadcast.getStringExtra(EXTRA + "FILENAME")
                        : broadcast.getStringExtra(EXTRA + "FILE");
                // For example, the action ending in AudioCache.broadcast.LOADED with FILENAME
                // current.dat becomes "LOADED current.dat". A broadcast with neither extra becomes
                // "NAME null".
                result.add(broadcast.getAction().substring((PACKAGE + "AudioCache.broadcast.").length()) + " " + extra);
            }
        }
        return result;
    }

    /** Writes a map file holding one cached entry. */
    private AudioCacheMap writeMapFile(String fileName, String fromUri, String path) throws Exception {
        // The entry is marked but its status stays READY, and readFile gives that status back.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(fromUri, path);
        map.setMarked(fromUri, true);
        map.writeFile(application, fileName);
        return map;
    }

    @Test
    public void startMakesTheInstanceAndTheChannel() {
        assertNotNull(service);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersItsCalls() {
        // The test reaches the service through its binder, the same way a bound client does.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
        bound.markItem("song", true);
        bound.setItemStatus("song", CacheItem.Status.ERROR);
        bound.updateProgress("song", 40);
        assertTrue(bound.hasItem("song"));
        assertTrue(bound.isCachedFile("song"));
        assertFalse(bound.hasItem("other"));
        CacheItem item = bound.getCacheItem("song");
        assertEquals(CacheItem.Status.ERROR, item.status);
        assertEquals(40, item.progress);
        assertEquals("", bound.getCachedPath("song"));
        // Idling the main looper lets queued local broadcasts reach their receivers before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Marking and progress updates send no broadcast; only the status change does, and its
        // STATUS extra carries the status name.
        assertEquals(List.of("STATUS_CHANGE song"), sent());
        assertEquals("ERROR", host.broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = new File(application.getFilesDir(), "song.mp3");
        assertTrue(file.createNewFile());
        service.markItem("song", true);
        service.cacheMap.setPath("song", file.getPath());
        // DELETE is expected to remove the file, unmark the item and reset it to READY. It should
        // also broadcast STATUS_CHANGE and then DELETED, with the path in TO_PATH.
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", "song"));
        assertFalse(file.exists());
        assertFalse(service.isCachedFile("song"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem("song").status);
        assertEquals(List.of("STATUS_CHANGE song", "DELETED null"), sent());
        assertEquals(file.getPath(), host.broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));

        // deleteCached answers false for an unknown URI and does not create an entry for it.
        assertFalse(service.deleteCached("other"));
        assertFalse(service.hasItem("other"));

        // A deletion still under way when the service is destroyed ends without it.
        assertTrue(file.createNewFile());
        service.markItem("song", true);
        assertTrue(service.deleteCached("song"));
        // Because the service is stopped before the looper is idled, any main-thread result of the
        // deletion arrives after onDestroy.
        host.stop(AudioCacheService.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void saveWritesTheMapOnlyWhenNamedAndWanted() throws Exception {
        service.setItemStatus("song", CacheItem.Status.QUEUED);
        // The first SAVE_CACHE has no FILENAME. The third asks for ONLY_IF_CHANGED right after a
        // save. Since only one SAVED is expected, neither of these should write anything.
        host.start(action("SAVE_CACHE"));
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"));
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals(List.of("STATUS_CHANGE song", "SAVED cache.dat"), sent());
        // Reading the file back checks that the QUEUED status was written, not only that SAVED was
        // broadcast.
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFile(application, "cache.dat").getItem("song").status);
    }

    @Test
    public void loadRegistersTheMapFileOrReportsItMissing() throws Exception {
        writeMapFile("loaded.dat", "song", "/music/song.mp3");
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.dat"));
        assertEquals("/music/song.mp3", AudioCacheService.getCacheMap("loaded.dat").getPath("song"));
        // A file that is not the current one can be loaded again.
        writeMapFile("loaded.dat", "song", "/music/new.mp3");
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.dat"));
        assertEquals("/music/new.mp3", AudioCacheService.getCacheMap("loaded.dat").getPath("song"));
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        // Loading a file that is not current sends no AudioCache broadcast, so the only one
        // expected is an ERROR for the missing file.
        assertEquals(List.of("ERROR "), sent());
    }

    @Test
    public void setCurrentFileMakesItsMapCurrentWithTheOldOneMerged() throws Exception {
        writeMapFile("current.dat", "song", "/music/song.mp3");
        service.setItemStatus("earlier", CacheItem.Status.QUEUED);
        // With merge set to true, the test expects LOAD_CACHE with no name to load the current
        // file while keeping the entry made before.
        service.setCurrentFile("current.dat", true);
        host.start(action("LOAD_CACHE"));
        assertTrue(service.isCachedFile("song"));
        assertTrue(service.hasItem("earlier"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.dat"));
        // LOADED is expected here, unlike in loadRegistersTheMapFileOrReportsItMissing, where none
        // was expected for files that were not current.
        assertEquals(List.of("STATUS_CHANGE earlier", "LOADED current.dat"), sent());

        AudioCacheMap registered = writeMapFile("other.dat", "carol", "/music/carol.mp3");
        AudioCacheService.registerCacheMap("other.dat", registered);
        // When a map is already registered under the name, setCurrentFile is expected to take that
        // very instance rather than read the file, and to merge in the previous current map's
        // entries.
        service.setCurrentFile("other.dat", true);
        assertSame(registered, service.cacheMap);
        assertTrue(service.isCachedFile("song"));
        assertTrue(service.isCachedFile("carol"));
    }

    @Test
    public void mergeAndDeleteJoinsTheFileToTheCurrentMap() throws Exception {
        writeMapFile("old.dat", "carol", "/music/carol.mp3");
        service.markItem("song", true);
        // AudioCacheLoader is started directly with MERGE_AND_DELETE. The service is expected to
        // merge the file's map into the current map, delete the file, drop it from the registry
        // and mark the name not found.
        Intent loader = new Intent(application, AudioCacheLoader.class).putExtra(EXTRA + "MERGE_AND_DELETE", true);
        host.start(new Intent(loader).putExtra(EXTRA + "FILENAME", "old.dat"));
        assertTrue(service.isCachedFile("carol"));
        assertTrue(service.isCachedFile("song"));
        assertFalse(application.getFileStreamPath("old.dat").exists());
        assertNull(AudioCacheService.getCacheMap("old.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(application, "old.dat"));
        // Only the service's own LOADED is expected; sent() filters out the loader's broadcast
        // because it has another prefix.
        assertEquals(List.of("LOADED old.dat"), sent());

        // For a file that does not exist, the loader sends FILE_NOT_FOUND. The name is then
        // expected to be marked not found, with no new AudioCache broadcast.
        host.start(new Intent(loader).putExtra(EXTRA + "FILENAME", "gone.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(application, "gone.dat"));
        assertEquals(List.of("LOADED old.dat"), sent());
    }

    @Test
    public void staticCallsKeepTheRegistryAndTheNotFoundMarks() {
        AudioCacheMap map = new AudioCacheMap(null);
        AudioCacheService.registerCacheMap("static.dat", map);
        assertSame(map, AudioCacheService.getCacheMap("static.dat"));
        // Registering null is expected to remove the entry.
        AudioCacheService.registerCacheMap("static.dat", null);
        assertNull(AudioCacheService.getCacheMap("static.dat"));
        assertNull(AudioCacheService.getCacheMap(""));
        assertFalse(AudioCacheService.isMarkedNotFound(application, "static.dat"));
    }

    @Test
    public void destroyUnregistersAndSavesTheChangedMap() throws Exception {
        // With merge set to false, the name becomes current without the old map being merged in.
        service.setCurrentFile("destroyed.dat", false);
        service.setItemStatus("song", CacheItem.Status.QUEUED);
        // Stopping the service is expected to write the changed map to destroyed.dat, which is
        // checked by reading the file back.
        host.stop(AudioCacheService.class);
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.readFile(application, "destroyed.dat").getItem("song").status);
        Intent saved = new Intent(PACKAGE + "AudioCacheSaver.broadcast.SAVED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", "destroyed.dat");
        // A SAVED broadcast is sent by hand after the stop. The expected list, which holds nothing
        // beyond the earlier STATUS_CHANGE, shows that the stopped service sends nothing in
        // answer.
        LocalBroadcastManager.getInstance(application).sendBroadcast(saved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("STATUS_CHANGE song"), sent());
    }
}
