/*
 * Robolectric tests that bind AudioCacheService through ExampleHost and serve files from a local
 * HTTP server. Paths ending in .html answer with text/html, all others with TRACK as audio/mpeg,
 * and paths starting with /missing get a 404. Each test drives the service through its API or
 * host.run, calls host.settle, and then checks the local broadcasts that host recorded, the files
 * in the cache folder, the foreground state and the saved map files.
 */
package com.cydevia.lagupapinka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Body served for every non-HTML path; tests compare downloaded files with it byte for byte.
	 */
	private static final byte[] TRACK = "ID3 pretend audio bytes".getBytes();

	private ExampleHost host;
	private AudioCacheService service;
	private HttpServer server;
	private String base;
	/**
	 * Atomic because the server's handler runs on the server's own thread rather than the test's;
	 * it counts every request so tests can prove that nothing was fetched twice.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		host = new ExampleHost();
		service = (AudioCacheService) host.bind();
		// Port 0 lets the system pick a free port, which is read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : TRACK;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// The length is always the body size, since a 404 answer carries a body too.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** The short names of the AudioCache broadcasts since the last call, but STATUS_CHANGE. */
	private List<String> replies() {
		List<String> replies = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			// STATUS_CHANGE broadcasts are skipped, and the package prefix is cut, so
			// "com.cydevia.lagupapinka.AudioCache.broadcast.SAVED" becomes
			// "AudioCache.broadcast.SAVED".
			if (!intent.getAction().endsWith("STATUS_CHANGE")) {
				replies.add(intent.getAction().replace("com.cydevia.lagupapinka.", ""));
			}
		}
		// Clearing means each call returns only what arrived since the previous call.
		host.broadcasts.clear();
		return replies;
	}

	/** A map file holding uri as cached in filename. */
	private void writeCacheFile(String cacheFile, String uri, String filename) throws Exception {
		// Written directly through AudioCacheMap, without the service; the item's status stays
		// READY.
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilename(uri, filename);
		map.setCached(uri, true);
		map.write(host.app, cacheFile);
	}

	/**
	 * Checks that setPinned on an unknown URI leaves it tracked and cached. It checks that
	 * setStatus reaches the listener once, and that an unknown URI gives READY, uncached and an
	 * empty path.
	 */
	@Test
	public void apiAnswersForTrackedAndUnknownUrisAndReportsStatusChanges() throws Exception {
		List<String> heard = new ArrayList<>();
		service.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		service.setStatus("u1", CacheItem.Status.QUEUED);
		service.setPinned("u1", true);
		service.setProgress2("u1", 40);
		host.settle();

		assertTrue(service.isTracked("u1"));
		assertTrue(service.isCached("u1"));
		assertEquals(40, service.getItem("u1").progress);
		assertEquals(CacheItem.Status.QUEUED, service.getItem("u1").status);
		assertFalse(service.isTracked("u2"));
		assertFalse(service.isCached("u2"));
		assertEquals(CacheItem.Status.READY, service.getItem("u2").status);
		assertEquals("", service.getCachePath("u2"));
		// Only the setStatus call is heard; pinning and progress bring no further status to the
		// listener.
		assertEquals(List.of("u1 QUEUED"), heard);
		// The first recorded broadcast is that status change, carrying the new status name in
		// STATUS.
		assertEquals("QUEUED", host.broadcasts.get(0).getStringExtra("com.cydevia.lagupapinka.extra.STATUS"));
	}

	/**
	 * One download through the API with autoPlay and one through a DOWNLOAD command each report
	 * DOWNLOADING then DOWNLOADED, followed by a single SAVED. Both files end up in the cache
	 * holding TRACK, and a repeat request is answered ALREADY_IN_CACHE without a new HTTP request.
	 */
	@Test
	public void downloadFetchesTracksIntoTheCache() throws Exception {
		service.setCurrentFile("c2.cache", false);
		host.settle();
		// Drops the replies caused by opening the cache file.
		replies();
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.download(base + "a.mp3", false, true, play));
		host.run("AudioCacheService DOWNLOAD FROM_URI=" + base + "b.mp3");

		assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
				"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.SAVED"), replies());
		for (String name : new String[] {"a.mp3", "b.mp3"}) {
			String path = service.getCachePath(base + name);
			assertEquals(name, new File(path).getName());
			assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
			assertTrue(service.isCached(base + name));
		}
		// The PendingIntent given with autoPlay has been sent as test.PLAY.
		assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// With no downloads left, the service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(AudioCacheMap.read(host.app, "c2.cache").isCached(base + "b.mp3"));

		// Cached with its file there: nothing is fetched again.
		assertTrue(service.startDownload(base + "a.mp3"));
		host.settle();
		assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), replies());
		// Still two requests in total: the cached a.mp3 was not fetched again.
		assertEquals(2, requests.get());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/**
	 * The listener here reads the notification each time PROGRESS arrives, and expects its
	 * maximum, its current progress and its text to come from the download.
	 */
	@Test
	public void downloadShowsProgressInItsNotification() throws Exception {
		NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = new ArrayList<>();
		IntentFilter progress = new IntentFilter("com.cydevia.lagupapinka.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered after the service's receiver, so it sees the notification that PROGRESS updated.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
			}
		}, progress);
		service.startDownload(base + "a.mp3");
		host.settle();

		// The server sends a Content-Length, so the expected maximum is the track's byte count.
		assertEquals(TRACK.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
		assertEquals("a.mp3", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * A 404 and an HTML page each end in ERROR with the downloader's message in FILE, leave the
	 * item ERROR and uncached, and leave no file behind; with storage removed, download refuses at
	 * once.
	 */
	@Test
	public void failedDownloadsLeaveNoFileAndMarkTheItem() throws Exception {
		host.run("AudioCacheService DOWNLOAD FROM_URI=" + base + "missing.mp3");
		host.run("AudioCacheService DOWNLOAD FROM_URI=" + base + "page.html");

		List<String> messages = new ArrayList<>();
		for (Intent intent : host.broadcasts) {
			if (intent.getAction().endsWith("broadcast.ERROR")) {
				messages.add(intent.getStringExtra("com.cydevia.lagupapinka.extra.FILE"));
			}
		}
		// The order follows the two runs: first the 404, then the HTML page refused for its MIME
		// type.
		assertEquals(List.of("HTTP 404 Not Found", "Unacceptable content type: text/html"), messages);
		for (String name : new String[] {"missing.mp3", "page.html"}) {
			assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
			assertFalse(service.isCached(base + name));
			assertFalse(new File(service.getCachePath(base + name)).exists());
		}

		// With storage removed, download returns false instead of starting anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.download(base + "a.mp3", false, false, null));
	}

	/**
	 * Puts a file straight into the cache folder and tracks it with setFilename, setPinned and
	 * DOWNLOADED. DELETE must then remove the file, leave the URI uncached and reset its status to
	 * READY.
	 */
	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		File file = new File(service.cacheMap.getDirectory(), "d.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), TRACK);
		service.cacheMap.setFilename("u", "d.mp3");
		service.setPinned("u", true);
		service.setStatus("u", CacheItem.Status.DOWNLOADED);

		host.run("AudioCacheService DELETE FROM_URI=u");
		assertEquals(List.of("AudioCache.broadcast.DELETED"), replies());
		assertFalse(file.exists());
		assertFalse(service.isCached("u"));
		assertEquals(CacheItem.Status.READY, service.getItem("u").status);
		// A second delete finds nothing cached and returns false.
		assertFalse(service.deleteCachedFile("u"));
	}

	/**
	 * Of the two SAVE_CACHE runs, only the first sends SAVED; the second, with ONLY_IF_CHANGED and
	 * nothing changed since, sends none.
	 */
	@Test
	public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
		service.setPinned("u", true);
		service.setStatus("u", CacheItem.Status.DOWNLOADED);
		host.run("AudioCacheService SAVE_CACHE FILENAME=c4.cache");
		host.run("AudioCacheService SAVE_CACHE FILENAME=c4.cache ONLY_IF_CHANGED=true");

		assertEquals(List.of("AudioCache.broadcast.SAVED"), replies());
		assertTrue(AudioCacheMap.read(host.app, "c4.cache").isCached("u"));
	}

	/**
	 * Loads c5.cache once by opening it and once by LOAD_CACHE; each load gives the loader's
	 * LOADED and then the service's LOADED. Opening a missing file gives FILE_NOT_FOUND, then the
	 * service's ERROR.
	 */
	@Test
	public void openingACacheFileLoadsItsMap() throws Exception {
		writeCacheFile("c5.cache", "u5", "u5.mp3");
		service.setCurrentFile("c5.cache", false);
		// Pinned while the file loads: the loaded map takes it over.
		service.setPinned("mine", true);
		host.settle();
		host.run("AudioCacheService LOAD_CACHE");
		service.setCurrentFile("nothing.cache", false);
		host.settle();

		assertEquals(List.of("AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED",
				"AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED",
				"AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCache.broadcast.ERROR"), replies());
		// Checked right after reopening, without settle: the loaded items and the URI pinned
		// during the first load are both there.
		service.setCurrentFile("c5.cache", false);
		assertTrue(service.isCached("u5"));
		assertTrue(service.isCached("mine"));
		assertTrue(service.getCachePath("u5").endsWith("/u5.mp3"));
	}

	/**
	 * A loader request with MERGE_AND_DELETE folds other.cache into the current map, which keeps
	 * its own pinned URI, and removes the file. A later request for that file is answered
	 * FILE_NOT_FOUND.
	 */
	@Test
	public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
		service.setCurrentFile("c6.cache", false);
		service.setPinned("mine", true);
		writeCacheFile("other.cache", "theirs", "theirs.mp3");
		host.settle();
		replies();
		// With MERGE_AND_DELETE set, the loaded map is folded in instead of replacing the current
		// one.
		host.run("AudioCacheLoader - FILENAME=other.cache MERGE_AND_DELETE=true");

		assertEquals(List.of("AudioCacheLoader.broadcast.LOADED", "AudioCache.broadcast.LOADED"), replies());
		assertTrue(service.isCached("mine"));
		assertTrue(service.isCached("theirs"));
		assertFalse(host.app.getFileStreamPath("other.cache").exists());
		host.run("AudioCacheLoader - FILENAME=other.cache");
		// Without the merge flag, the service adds no reply of its own to FILE_NOT_FOUND here.
		assertEquals(List.of("AudioCacheLoader.broadcast.FILE_NOT_FOUND"), replies());
	}

	/**
	 * Switches the current cache file while one download is running and another is failing; the
	 * finished track must be recorded in first.cache, reported once and played once.
	 */
	@Test
	public void downloadEndingForAnotherCacheFileIsRecordedThere() throws Exception {
		service.setCurrentFile("first.cache", false);
		host.settle();
		PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		service.download(base + "a.mp3", false, true, play);
		service.startDownload(base + "missing.mp3");
		service.setCurrentFile("second.cache", false);
		// Tracked in the new current file too: still played and reported once.
		service.setStatus(base + "a.mp3", CacheItem.Status.QUEUED);
		host.settle();

		assertEquals(1, Collections.frequency(replies(), "AudioCache.broadcast.DOWNLOADED"));
		// Only one PendingIntent broadcast: play fired once, even though a.mp3 is tracked in both
		// files.
		assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
		// The failed one, not tracked there, no longer holds the service in the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		AudioCacheMap first = AudioCacheMap.read(host.app, "first.cache");
		// The map of the file that was current when the download began records the track as
		// cached.
		assertTrue(first.isCached(base + "a.mp3"));
		assertArrayEquals(TRACK, Files.readAllBytes(new File(first.getPath(base + "a.mp3")).toPath()));
	}

	/**
	 * createFilename skips names already in the folder. merge keeps this map's cached file over a
	 * different one and deletes the other's file, and it takes over the items that are missing
	 * here or held here uncached.
	 */
	@Test
	public void mapRulesForNamesAndMerging() throws Exception {
		AudioCacheMap map = service.cacheMap;
		new File(map.getDirectory()).mkdirs();
		assertEquals("song.mp3", map.createFilename("http://host/dir/song.mp3"));
		new File(map.getDirectory(), "song.mp3").createNewFile();
		new File(map.getDirectory(), "song-1.mp3").createNewFile();
		assertEquals("song-2.mp3", map.createFilename("http://host/other/song.mp3"));

		// Both cached in different files: this map keeps its own, the other's file goes.
		map.setFilename("same", "song.mp3");
		map.setCached("same", true);
		// kept is tracked here but uncached, so the cached item from other replaces it.
		map.setStatus("kept", CacheItem.Status.ERROR);
		AudioCacheMap other = new AudioCacheMap(null);
		other.setFilename("same", "song-1.mp3");
		other.setCached("same", true);
		other.setFilename("kept", "kept.mp3");
		other.setCached("kept", true);
		// new exists only in other and is taken over as it is.
		other.setCached("new", true);
		map.merge(other);
		host.settle();

		assertEquals("song.mp3", map.getItem("same").filename);
		assertTrue(new File(map.getDirectory(), "song.mp3").exists());
		// The other map's different file for same is deleted, and the service reports DELETED.
		assertFalse(new File(map.getDirectory(), "song-1.mp3").exists());
		assertEquals("AudioCache.broadcast.DELETED", replies().get(0));
		assertTrue(map.isCached("kept"));
		assertEquals("kept.mp3", map.getItem("kept").filename);
		assertTrue(map.isCached("new"));
	}
}
