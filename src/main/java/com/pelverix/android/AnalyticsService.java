package com.pelverix.android;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the dispatched analytics events to the web API, one POST to base URL + "analytics" per
 * event, with the form fields appKey, event and time (ms since the epoch), in dispatch order.
 * Events sent while the service is not started are dropped.
 */
final class AnalyticsService {

	static final int STOPPED = 0;
	static final int STARTED = 1;

	/** The state of the service last started or stopped. */
	static volatile int state = STOPPED;

	private static final Executor sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "NpAnalytics");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final String appKey;
	private volatile boolean running = false;

	AnalyticsService(Context context, String appKey) {
		this.appKey = appKey;
	}

	final void start() {
		this.running = true;
		state = STARTED;
	}

	final void stop() {
		this.running = false;
		state = STOPPED;
	}

	final void send(final String event) {
		if (!this.running || event == null) {
			return;
		}
		final String body = "appKey=" + encode(this.appKey) + "&event=" + encode(event)
				+ "&time=" + System.currentTimeMillis();
		TaskExecutor.execute(new Callable() {
			@Override
			public Object call() throws Exception {
				post(SdkConstants.getBaseUrl() + "analytics", body);
				return null;
			}
		}, sender);
	}

	private static void post(String url, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			try {
				out.write(body.getBytes("utf-8"));
			} finally {
				out.close();
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				NpLog.error("Analytics event not accepted: HTTP " + code);
			}
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "utf-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return "";
		}
	}
}
