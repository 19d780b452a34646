/*
 * Runs AudioCacheService against a real HTTP server on the loopback address. The server answers
 * .mp3 paths with a fixed random song and every other path with an empty HTML page, and returns
 * 404 for any path that starts with /missing. Each test picks a cache map and sends DOWNLOAD or
 * queue commands through ServiceHost. It then checks the order of the AudioCache broadcasts, the
 * bytes and path on disk, the item's status and the map saved among the app's files. setUp sends
 * START before any test touches service, because that command is what creates the instance that
 * host.service returns.
 */
package com.belvevia.christmassonginstrumental;

import static com.belvevia.christmassonginstrumental.AudioCacheServiceTest.EXTRA;
import static com.belvevia.christmassonginstrumental.AudioCacheServiceTest.PACKAGE;
import static com.belvevia.christmassonginstrumental.AudioCacheServiceTest.action;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Downloads through AudioCacheService from an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Static and refilled from the same seed in every setUp, so each test serves and compares the
     * same 50000 bytes.
     */
    private static final byte[] SONG = new byte[50000];

    private final ServiceHost host = new ServiceHost();
    private HttpServer server;
    private String url;
    private Application application;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Seed 1 makes the content repeatable; assertArrayEquals compares the downloaded file
        // against these exact bytes.
        new Random(1).nextBytes(SONG);
        // Port 0 lets the system pick a free port, which is read back below to build url; the
        // backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, so the path alone chooses the answer: "/song.mp3" gets
        // SONG as audio/mpeg with 200, "/page.html" gets HTML with 200, and "/missing.mp3" gets
        // SONG's type and bytes but status 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean song = path.endsWith(".mp3");
            byte[] body = song ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Ends with "/", so tests append just the file name, such as url + "song.mp3".
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        application = RuntimeEnvironment.getApplication();
        // The first START creates the AudioCacheService instance that later commands reach;
        // without it, service below would be null.
        host.start(action("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    /** Makes a new map, under the given name, the current one. */
    private void useCacheFile(String fileName) {
        // The map is registered under the name before it is made current, so setCurrentFile finds
        // it under that name.
        AudioCacheService.registerCacheMap(fileName, new AudioCacheMap(null));
        service.setCurrentFile(fileName, false);
    }

    private Intent download(String fromUri) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", fromUri);
    }

    /** The AudioCache and AudioCacheUpdater broadcasts sent so far, by name, without STATUS_CHANGE. */
    private List<String> sent() {
        List<String> result = new ArrayList<String>();
        for (Intent broadcast : host.broadcasts) {
            String action = broadcast.getAction();
            // Keeps only AudioCache and AudioCacheUpdater broadcasts. Playlist and downloader
            // broadcasts, and every STATUS_CHANGE, are dropped so that the expected lists stay
            // short and in order.
            if (action.matches(".*\\.AudioCache(Updater)?\\.broadcast\\..*") && !action.endsWith("STATUS_CHANGE")) {
                result.add(action.substring(PACKAGE.length()));
            }
        }
        return result;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        useCacheFile("downloads.dat");
        // A plain broadcast PendingIntent lets the test see the autoplay request among the
        // app-wide broadcasts, which are kept apart from the local ones in host.broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(url + "song.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // One download gives DOWNLOADING, then DOWNLOADED once the bytes are on disk, then SAVED
        // once the map is written.
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), sent());
        String path = service.getCachedPath(url + "song.mp3");
        // The path in the DOWNLOADED broadcast must be the same one the service later reports for
        // the URL.
        assertEquals(path, host.broadcasts.stream().filter(b -> b.getAction().endsWith("AudioCache.broadcast.DOWNLOADED"))
                .findFirst().get().getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.cacheMap.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(Paths.get(path)));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(url + "song.mp3").status);
        // Reads the map back from the file, so this passes only if SAVED really wrote
        // downloads.dat.
        assertTrue(AudioCacheMap.readFile(application, "downloads.dat").isCached(url + "song.mp3"));
        // Index 0 is the autoplay intent, because local broadcasts never reach the application's
        // broadcast list.
        assertEquals("autoplay", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        useCacheFile("first.dat");
        // Queued while first.dat is current but started only after second.dat replaces it, so the
        // download must go to the map it was queued for.
        service.queueDownload(url + "song.mp3");
        useCacheFile("second.dat");
        host.start(action("START"));
        // AudioCacheUpdater's SAVED comes first, before the download itself is reported.
        assertEquals(List.of("AudioCacheUpdater.broadcast.SAVED", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), sent());
        AudioCacheMap first = AudioCacheMap.readFile(application, "first.dat");
        assertTrue(first.isCached(url + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(url + "song.mp3").status);
        // The current map (second.dat) never gains the item.
        assertFalse(service.hasItem(url + "song.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void alreadyCachedFileIsNotFetchedAndLaterDownloadsStillEnd() throws Exception {
        useCacheFile("overwritten.dat");
        host.start(download(url + "song.mp3"));
        // The second request for the same URL fetches nothing: it broadcasts ALREADY_IN_CACHE and
        // leaves the item READY.
        host.start(download(url + "song.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(url + "song.mp3").status);
        // OVERWRITE forces a fresh fetch, so the full DOWNLOADING, DOWNLOADED, SAVED run repeats.
        host.start(download(url + "song.mp3").putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), sent());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersAndEmptyUrisAreErrors() throws Exception {
        // page.html is answered with 200 but as text/html, and missing.mp3 as audio/mpeg but with
        // 404; each must end in ERROR.
        host.start(download(url + "page.html"));
        host.start(download(url + "missing.mp3"));
        assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.ERROR"), sent());
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url + "page.html").status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url + "missing.mp3").status);
        assertFalse(service.isCachedFile(url + "page.html"));
        // An empty URI is refused at once, with false and no broadcast.
        assertFalse(service.queueDownload(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
