package com.pelverix.android;

import android.content.Context;

final class AppUtils {

	private AppUtils() {
	}

	/** The host app's versionName, or null when the package can't be read. */
	static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}
}
