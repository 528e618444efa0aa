/*
 * Stand-in: the image-loading library's image fetcher. It fetches and decodes an image over HTTP,
 * blocking the calling thread.
 */
package com.image.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageFetcher {

	private ImageFetcher() {
	}

	/**
	 * The request runs on a worker thread that the caller waits for, because callers may be on the
	 * main thread, where Android refuses network access.
	 * 
	 * @return the decoded image, or <code>null</code> when the URL is empty, the request fails or
	 *         the data is no image.
	 */
	public static Bitmap fetchBitmap(final String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		final Bitmap[] result = new Bitmap[1];
		final Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				result[0] = download(url);
			}
		}, "ImageFetcher");
		worker.start();
		try {
			worker.join(20000);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	private static Bitmap download(final String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			final InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (final Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
