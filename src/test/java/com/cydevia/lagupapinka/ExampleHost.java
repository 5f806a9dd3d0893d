/*
 * Drives the app's services under Robolectric from text lines, acting as the system would. run
 * turns a line into an Intent and passes it to start, which routes it to the single
 * AudioCacheService controller or to an IntentService controller kept in running. settle then
 * loops: it drains each IntentService looper, the paused background executor and the main looper,
 * and feeds any service starts the code made back into start, until a pass finds no work. A
 * receiver registered in the constructor collects every local broadcast into broadcasts, and it
 * also prints them once runInput sets print.
 */
package com.cydevia.lagupapinka;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The example host: under Robolectric it does the system's part for the two services and no more.
 * It starts the service each input line names, delivers every service start the code makes, runs
 * background work, idles the main looper so local broadcasts arrive, and prints the broadcasts.
 * Run it by name: mvn -q test -Dtest=ExampleHost -Dinput=FILE (README: the line format).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	/**
	 * Pairs of entries: an action prefix, then the space-separated last parts under it. The
	 * constructor joins each prefix with each part, so the array length must stay even.
	 */
	private static final String[] BROADCASTS = {
		"com.cydevia.lagupapinka.Audio495704.PlaylistManager.broadcast.", "ERROR PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED",
		"com.cydevia.lagupapinka.AudioCache.broadcast.", "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR STATUS_CHANGE SAVED LOADED CANCELLED",
		"com.cydevia.lagupapinka.AudioCacheLoader.broadcast.", "LOADED FILE_NOT_FOUND ERROR CANCELLED",
	};

	final Application app = RuntimeEnvironment.getApplication();
	/** Every broadcast of the services, in the order it arrived. */
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds the IntentService controllers created since the last settle, keyed by class so
	 * repeated starts in one batch reach the same instance; insertion order fixes the order settle
	 * drains them.
	 */
	private final Map<Class<?>, IntentServiceController<?>> running = new LinkedHashMap<>();
	/**
	 * Holds AsyncTask work instead of running it, so background tasks run only when settle calls
	 * runAll.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Created lazily and never destroyed here, so every start and bind across settles reaches the
	 * same AudioCacheService.
	 */
	private ServiceController<AudioCacheService> cache;
	private boolean print;
	/**
	 * One counter shared by both kinds of service; the pre-increment makes the first start id 1.
	 */
	private int startId;

	public ExampleHost() {
		// Each host starts on a new Application: LocalBroadcastManager, bound to the one before, starts anew.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// A device has its external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(background);
		IntentFilter filter = new IntentFilter();
		for (int i = 0; i < BROADCASTS.length; i += 2) {
			for (String name : BROADCASTS[i + 1].split(" ")) {
				filter.addAction(BROADCASTS[i] + name);
			}
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Kept whether or not print is set, so tests see every broadcast.
				broadcasts.add(intent);
				if (print) {
					System.out.println("  " + describe(intent));
				}
			}
		}, filter);
	}

	/**
	 * Example: an extra com.cydevia.lagupapinka.extra.FILENAME=a appends " FILENAME=a"; the
	 * TreeSet sorts extras by full key so the output order is stable.
	 */
	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getAction().replace("com.cydevia.lagupapinka.", ""));
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : new TreeSet<>(extras.keySet())) {
				text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
			}
		}
		return text.toString();
	}

	/**
	 * The one AudioCacheService instance, created on first use.
	 */
	AudioCacheService cacheService() {
		if (cache == null) {
			cache = Robolectric.buildService(AudioCacheService.class).create();
		}
		return cache.get();
	}

	/**
	 * Binds a client to AudioCacheService and hands it the binder's API.
	 */
	@SuppressWarnings("unchecked")
	AudioCacheApi bind() {
		// Calls onBind directly with no ServiceConnection; a binder that is not a LocalBinder
		// throws ClassCastException at the cast.
		IBinder binder = cacheService().onBind(new Intent(app, AudioCacheService.class));
		return ((LocalBinder<AudioCacheService>) binder).getService();
	}

	/**
	 * Delivers a start to the service the intent names, as startService does; queued work runs in
	 * settle().
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	void start(Intent intent) throws ClassNotFoundException {
		// An intent with no component leaves cls null and falls through to the last branch; an
		// unknown class name throws ClassNotFoundException.
		Class<?> cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
		if (cls == AudioCacheService.class) {
			cacheService();
			cache.withIntent(intent).startCommand(0, ++startId);
		} else if (cls != null && IntentService.class.isAssignableFrom(cls)) {
			IntentServiceController<?> controller = running.get(cls);
			// The first start in a batch builds and creates the service with this intent; later
			// starts before settle reuse it.
			if (controller == null) {
				controller = Robolectric.buildIntentService((Class) cls, intent).create();
				running.put(cls, controller);
			}
			// Only queues the intent on the service's looper; onHandleIntent runs when settle
			// idles that looper.
			controller.get().onStartCommand(intent, 0, ++startId);
		} else if (print) {
			System.out.println("  (started, not a service here) " + intent);
		}
	}

	/**
	 * Runs until nothing is left to do: each IntentService's queue (then it stops, as it does when
	 * its queue is empty), background tasks, the main looper, and the services the code started.
	 */
	void settle() throws ClassNotFoundException {
		for (boolean busy = true; busy; ) {
			for (IntentServiceController<?> controller : running.values()) {
				// Reads IntentService's private mServiceLooper, because that paused looper runs
				// queued intents only when idled.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				// Mimics stopSelf on an empty queue, so the next start builds a fresh instance.
				controller.destroy();
			}
			running.clear();
			// runAll returns how many tasks ran; zero leaves busy false unless a start below sets
			// it.
			busy = background.runAll() > 0;
			// Delivers posted local broadcasts and AsyncTask results posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			// Each start the code made is taken once from the shadow and delivered, and any such
			// start forces another pass so its work settles too.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
				start(started);
			}
		}
	}

	/**
	 * One input line: SERVICE ACTION [KEY=VALUE ...] [&]. SERVICE is a class of this package, ACTION
	 * its action's last part or - for none, KEY an extra's last part. A VALUE true or false is a
	 * boolean, a whole number a long, @type/name a resource id, anything else a string. A line
	 * ending in & is sent together with the next one: the host waits only after the last.
	 */
	void run(String line) throws ClassNotFoundException {
		String[] words = line.trim().split("\\s+");
		Class<?> cls = Class.forName("com.cydevia.lagupapinka." + words[0]);
		// The playlist manager uses its own action prefix and extra prefix; every other class gets
		// the AudioCache action prefix and the shared extra prefix.
		boolean playlist = cls == Audio495704_PlaylistManager.class;
		Intent intent = new Intent(app, cls);
		if (!"-".equals(words[1])) {
			intent.setAction((playlist ? Audio495704_PlaylistManager.getActionPrefix() : "com.cydevia.lagupapinka.AudioCache.") + "action." + words[1]);
		}
		boolean together = false;
		for (int i = 2; i < words.length; i++) {
			String[] pair = words[i].split("=", 2);
			// A word without '=' is not an extra; each such word resets together, so & counts only
			// as the last of them.
			if (pair.length < 2) {
				together = "&".equals(words[i]);
				continue;
			}
			String key = (playlist ? "com.cydevia.lagupapinka.PlaylistManager.extra." : "com.cydevia.lagupapinka.extra.") + pair[0];
			String value = pair[1];
			if ("true".equals(value) || "false".equals(value)) {
				intent.putExtra(key, Boolean.parseBoolean(value));
			} else if (value.matches("-?\\d+")) {
				intent.putExtra(key, Long.parseLong(value));
			} else if (value.startsWith("@")) {
				// Resolves type/name against the app package, or against an explicit package as in
				// @android:array/phoneTypes; an unknown name gives 0.
				intent.putExtra(key, app.getResources().getIdentifier(value.substring(1), null, app.getPackageName()));
			} else {
				intent.putExtra(key, value);
			}
		}
		start(intent);
		// Without &, everything this line triggered finishes before the next line.
		if (!together) {
			settle();
		}
	}

	@Test
	public void runInput() throws Exception {
		print = true;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
			// Blank lines and lines starting with # are skipped; a # after leading spaces is still
			// run.
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				System.out.println("> " + line);
				run(line);
			}
		}
		// Settles once more, so a last line ending in & still runs.
		settle();
	}
}
