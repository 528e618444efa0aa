package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * SDK-wide values. The web API's base URL and the push broker's URI are settings: the system
 * properties "pelverix.baseUrl" / "pelverix.pushUri" when set, else the string resources
 * np__base_url / np__push_server_uri, which a host app may override.
 */
final class SdkConstants {

	static final int apiLevel = Build.VERSION.SDK_INT;
	static final int sdkVersion = Build.VERSION.SDK_INT;

	/** Sent to the room server with the connect notification. */
	static final int CLIENT_TYPE = 1;

	/** Where a user value (name, avatar) comes from. */
	enum DataSource {
		Developer(1);

		private final int value;

		DataSource(int value) {
			this.value = value;
		}

		int getValue() {
			return this.value;
		}
	}

	private SdkConstants() {
	}

	/**
	 * The web API's base URL, always ending in "/", so that action names can be appended.
	 */
	static String getBaseUrl() {
		String url = getSetting("pelverix.baseUrl", R.string.np__base_url);
		if (url != null && !url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	/**
	 * The push broker's server URI, e.g. tcp://host:port.
	 */
	static String getPushServerUri() {
		return getSetting("pelverix.pushUri", R.string.np__push_server_uri);
	}

	/**
	 * True only on the first call in the life of the app's data: the first-run flag is persisted
	 * as soon as it has been read.
	 */
	static boolean isFirstLaunch() {
		SharedPreferences prefs = getContext().getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
		boolean first = prefs.getBoolean("npFirstLaunch", true);
		if (first) {
			prefs.edit().putBoolean("npFirstLaunch", false).commit();
		}
		return first;
	}

	private static String getSetting(String property, int resId) {
		String value = System.getProperty(property);
		if (value != null && value.length() > 0) {
			return value;
		}
		return getContext().getString(resId);
	}

	private static Context getContext() {
		Context context = DeviceInfo.getContext();
		if (context == null && Nextpeer.getInstance() != null) {
			context = Nextpeer.getInstance().getContext();
		}
		return context;
	}
}
