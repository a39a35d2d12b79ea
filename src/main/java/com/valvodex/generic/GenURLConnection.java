/*
 * Fetches one URL on a shared cached thread pool and hands the outcome back on the main looper.
 * execute captures a main-thread Handler, runs download in the background and turns an HTTP status
 * of 400 or more, or any exception, into a null result. It then posts listener.onDownloadComplete,
 * with success true only when bytes came back.
 */
package com.valvodex.generic;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URL off the main thread and answers its listener on the main thread.
 */
public class GenURLConnection {

	private static final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Thirty seconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 30000;

	public interface OnDownloadCompleteListener {
		void onDownloadComplete(String url, boolean success, byte[] data);
	}

	private final String name;
	private final OnDownloadCompleteListener listener;
	private boolean useCaches = true;

	public GenURLConnection(String name, OnDownloadCompleteListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public void setUseCaches(boolean useCaches) {
		this.useCaches = useCaches;
	}

	public void execute(final String url) {
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(() -> {
			byte[] data = null;
			try {
				data = download(url);
			} catch (Exception e) {
				Log.w("URL connection %s: %s failed with %s", name, url, e.toString());
			}
			// Copied into a final local so the lambda can capture it; for an error status or an
			// exception, data stays null and success is false.
			final byte[] result = data;
			handler.post(() -> listener.onDownloadComplete(url, result != null, result));
		});
	}

	private byte[] download(String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		connection.setUseCaches(useCaches);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Non-HTTP connections skip the status check; for HTTP, getResponseCode sends the request.
		if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
			Log.w("URL connection %s: %s answered %d", name, url, ((HttpURLConnection) connection).getResponseCode());
			return null;
		}
		// Try-with-resources closes the stream even when a read throws.
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies in 8 KB chunks until read stops returning bytes.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
