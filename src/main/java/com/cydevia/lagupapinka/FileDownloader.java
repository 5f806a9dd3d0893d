/*
 * Downloads one file per intent on the worker thread. It checks the request, opens an HTTP
 * connection with an optional Accept header, rejects non-2xx answers and listed MIME types,
 * streams the body into TO_PATH plus ".part", and renames that file into place. Along the way it
 * sends DOWNLOADING and throttled PROGRESS broadcasts, and it ends with DOWNLOADED, CANCELLED or
 * ERROR; ERROR carries a text in ERROR_MESSAGE.
 */
package com.cydevia.lagupapinka;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH. Every broadcast carries the request's extras, so
 * AudioCacheService can tell which track and cache file it belongs to.
 */
public class FileDownloader extends IntentService {
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onDestroy() {
		// A download still running stops at its next buffer and reports CANCELLED.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Copies every request extra into the reply, then adds ERROR_MESSAGE only when one is given.
	 */
	private void broadcast(Intent request, String name, String errorMessage) {
		Intent intent = new Intent("com.cydevia.lagupapinka.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		if (errorMessage != null) {
			intent.putExtra("com.cydevia.lagupapinka.extra.ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fromUri = intent.getStringExtra("com.cydevia.lagupapinka.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.cydevia.lagupapinka.extra.TO_PATH");
		String accept = intent.getStringExtra("com.cydevia.lagupapinka.extra.ACCEPT_HEADER");
		boolean overwrite = intent.getBooleanExtra("com.cydevia.lagupapinka.extra.OVERWRITE", false);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cydevia.lagupapinka.extra.UNACCEPTABLE_MIME_TYPES");
		if (fromUri == null || toPath == null || toPath.length() == 0) {
			broadcast(intent, "ERROR", "Nothing to download");
			return;
		}
		File target = new File(toPath);
		// Without OVERWRITE, an existing target is an error and nothing is fetched; with it, the
		// old file stays until the new download is complete.
		if (target.exists() && !overwrite) {
			broadcast(intent, "ERROR", "File exists: " + toPath);
			return;
		}
		// Sent only after the request checks pass, so a rejected request shows ERROR alone.
		broadcast(intent, "DOWNLOADING", null);
		// Bytes go to a partial file first, so no failed download leaves a file at TO_PATH.
		File partial = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any code outside 200 to 299 ends here with a message such as "HTTP 404 Not Found".
			if (code < 200 || code > 299) {
				broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			// Only the part before any parameter counts: "text/html; charset=utf-8" becomes
			// "text/html"; with no Content-Type, mimeType is "" and matches only if "" is listed.
			String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				broadcast(intent, "ERROR", "Unacceptable content type: " + mimeType);
				return;
			}
			// The value is -1 when the server sends no length.
			long total = connection.getContentLengthLong();
			long progress = 0;
			long lastReport = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
				// The loop ends when read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (cancelled) {
						break;
					}
					out.write(buffer, 0, n);
					progress += n;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first buffer always reports; after that there
					// is at most one PROGRESS every 500 ms, and a short download may send only
					// that first one.
					if (now - lastReport >= 500) {
						lastReport = now;
						// A copy of the request, so the byte counts added here never reach the
						// later broadcasts.
						Intent progressIntent = new Intent(intent);
						progressIntent.putExtra("com.cydevia.lagupapinka.extra.PROGRESS_BYTES", progress);
						// With no length from the server, TOTAL_BYTES equals PROGRESS_BYTES.
						progressIntent.putExtra("com.cydevia.lagupapinka.extra.TOTAL_BYTES", total > 0 ? total : progress);
						broadcast(progressIntent, "PROGRESS", null);
					}
				}
			}
			// The streams are closed by now, so the partial file can be deleted.
			if (cancelled) {
				partial.delete();
				broadcast(intent, "CANCELLED", null);
				return;
			}
			if (overwrite) {
				target.delete();
			}
			// A failed rename is turned into an IOException, so the catch below removes the
			// partial file and reports it like any other failure.
			if (!partial.renameTo(target)) {
				throw new IOException("Unable to write " + toPath);
			}
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			partial.delete();
			broadcast(intent, "ERROR", e.toString());
		} finally {
			// Reached on every return above as well, including the early HTTP and MIME errors.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
