package com.pelverix.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.Map;

final class BundleUtils {

	private BundleUtils() {
	}

	/** The int under key, 0 when the bundle or the key is missing. */
	static int getInt(Bundle bundle, String key) {
		return bundle == null ? 0 : bundle.getInt(key);
	}

	/** The value under key, defaultValue when the map or the value is missing. */
	static String getString(Map<String, String> map, String key, String defaultValue) {
		if (map == null) {
			return defaultValue;
		}
		String value = map.get(key);
		return value == null ? defaultValue : value;
	}

	static void reportToSupport(Context context) {
		reportToSupport(context, null, null);
	}

	/**
	 * Starts a support report: an ACTION_SEND with the title as subject and the message followed
	 * by the device's details as text. Title and message may be null.
	 */
	static void reportToSupport(Context context, String title, String message) {
		String subject = title != null ? title : context.getString(R.string.np__menu_action_report_to_support);
		StringBuilder text = new StringBuilder();
		if (message != null) {
			text.append(message).append("\n\n");
		}
		DeviceInfo info = DeviceInfo.getInstance();
		if (info != null) {
			text.append("Game: ").append(info.getGameName()).append(" (").append(info.getPackageName())
					.append(" ").append(info.getGameVersion()).append(")\n")
					.append("SDK: ").append(info.getSdkVersion()).append("\n");
		}
		AccountManager account = AccountManager.getInstance();
		if (account != null && account.getUserId() != null) {
			text.append("User: ").append(account.getUserId()).append("\n");
		}
		text.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n")
				.append("Android: ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

		Intent intent = new Intent(Intent.ACTION_SEND)
				.setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.putExtra(Intent.EXTRA_TEXT, text.toString())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			NpLog.error("No app to send the support report: " + e);
		}
	}
}
