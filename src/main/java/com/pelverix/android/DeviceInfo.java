/*
 * Gathers device, app and network details for the SDK through one static instance. initialize must
 * run first: it stores the Context in a static field and builds the instance with the game key,
 * and until then getInstance returns null. Most getters read the Context, Build, Locale or a
 * system service on each call rather than caching. Those that go through the telephony, wifi,
 * connectivity, settings or installer services catch any exception and return null or false.
 * Several getters are aliases that return the same value under a second name.
 */
package com.pelverix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.UUID;

/**
 * The device and the app the SDK runs in, read from the Context, the PackageManager, Build and
 * the telephony and connectivity services. A value that is not available is null.
 */
final class DeviceInfo {

	/**
	 * getKeyComponent, getKeySuffix and getSalt each return these fixed strings unchanged.
	 */
	private static final String KEY_COMPONENT = "Pv3rX";
	private static final String KEY_SUFFIX = "n9Qe";
	private static final String SALT = "pVx7Qa2s";

	/**
	 * initialize sets both fields together under the class lock, but reads are not synchronized;
	 * calling initialize again replaces the instance, and with it the session id.
	 */
	private static DeviceInfo instance = null;
	private static Context context = null;

	private final String gameKey;
	/**
	 * Generated once when the instance is built, so it stays the same for that instance's
	 * lifetime; both getSessionId and getAppSessionId return it.
	 */
	private final String sessionId = UUID.randomUUID().toString();

	private DeviceInfo(String gameKey) {
		this.gameKey = gameKey;
	}

	static synchronized void initialize(Context ctx, String gameKey) {
		context = ctx;
		instance = new DeviceInfo(gameKey);
	}

	static DeviceInfo getInstance() {
		return instance;
	}

	static Context getContext() {
		return context;
	}

	/** 1 once initialized, 0 before. */
	static int getStatus() {
		return instance == null ? 0 : 1;
	}

	/** 2 on a large or extra-large screen (tablet), 1 otherwise (phone). */
	static int getDeviceType() {
		// With no Context yet, this returns the phone value 1 rather than failing.
		if (context == null) {
			return 1;
		}
		// Masks screenLayout down to its size bits; LARGE and XLARGE are the two highest size
		// constants, so >= LARGE matches both. Example: a normal screen gives SIZE_NORMAL, which
		// is below LARGE, so the result is 1.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
	}

	/** 1: Android. */
	static int getPlatformType() {
		return 1;
	}

	/** 1: the native Java SDK. */
	static int getSdkType() {
		return 1;
	}

	/** 0: no engine plugin. */
	static int getPluginType() {
		return 0;
	}

	String getAppKey() {
		return this.gameKey;
	}

	String getProductKey() {
		return this.gameKey;
	}

	String getSdkVersion() {
		return Nextpeer.getNextpeerVersion();
	}

	String getVersion() {
		return Nextpeer.getNextpeerVersion();
	}

	String getKeyComponent() {
		return KEY_COMPONENT;
	}

	String getKeySuffix() {
		return KEY_SUFFIX;
	}

	/** 8 ASCII characters, as PBEWithMD5AndDES requires. */
	String getSalt() {
		return SALT;
	}

	String getPackageName() {
		return context.getPackageName();
	}

	String getPackageMarketId() {
		return context.getPackageName();
	}

	CharSequence getGameName() {
		ApplicationInfo info = context.getApplicationInfo();
		// The ApplicationInfo is checked for null before loadLabel, which resolves the label
		// through the PackageManager.
		return info == null ? null : info.loadLabel(context.getPackageManager());
	}

	String getGameVersion() {
		return AppUtils.getAppVersion(context);
	}

	String getStoreName() {
		try {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} catch (Exception e) {
			return null;
		}
	}

	String getAppStoreName() {
		return getStoreName();
	}

	String getAndroidId() {
		try {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The Android id, else an id made once for this installation and kept in the preferences.
	 * Never null.
	 */
	String getDeviceId() {
		String id = getAndroidId();
		// An empty Android id counts as missing, so both cases fall back to the stored id.
		if (id == null || id.length() == 0) {
			SharedPreferences prefs = context.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
			id = prefs.getString("npDeviceId", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit writes synchronously, so the new id is saved before it is returned, and
				// later calls read it back instead of making another.
				prefs.edit().putString("npDeviceId", id).commit();
			}
		}
		return id;
	}

	@SuppressWarnings("deprecation")
	String getAndroidUdid() {
		try {
			return getTelephony().getDeviceId();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	String getMacId() {
		try {
			android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	String getSerialId() {
		String serial = Build.SERIAL;
		// Build.UNKNOWN is what the platform reports when it has no serial; it becomes null here,
		// like the other getters' missing values.
		return Build.UNKNOWN.equals(serial) ? null : serial;
	}

	String getAndroidDeviceName() {
		return Build.MODEL;
	}

	String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	String getDeviceOs() {
		return Build.VERSION.RELEASE;
	}

	String getPlatformSdkVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	String getCountryCode() {
		return Locale.getDefault().getCountry();
	}

	String getCountry() {
		return getCountryCode();
	}

	String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	String getLanguage() {
		return getLanguageCode();
	}

	String getCarrierName() {
		try {
			return getTelephony().getNetworkOperatorName();
		} catch (Exception e) {
			return null;
		}
	}

	String getPhoneCarrierName() {
		return getCarrierName();
	}

	String getCarrierCountryCode() {
		try {
			return getTelephony().getNetworkCountryIso();
		} catch (Exception e) {
			return null;
		}
	}

	String getPhoneCountryCode() {
		return getCarrierCountryCode();
	}

	/** The first three digits of the network operator (MCC). */
	String getMobileCountryCode() {
		String operator = getNetworkOperator();
		// An operator string shorter than three characters gives null. Example: "12345" gives
		// "123".
		return operator == null || operator.length() < 3 ? null : operator.substring(0, 3);
	}

	String getPhoneMobileCountryCode() {
		return getMobileCountryCode();
	}

	/** The digits of the network operator after the MCC (MNC). */
	String getMobileNetworkCode() {
		String operator = getNetworkOperator();
		// More than three characters are needed so the rest is not empty. Example: "12345" gives
		// "45", and "123" alone gives null.
		return operator == null || operator.length() <= 3 ? null : operator.substring(3);
	}

	String getPhoneMobileNetworkCode() {
		return getMobileNetworkCode();
	}

	@SuppressWarnings("deprecation")
	String getSimNumber() {
		try {
			return getTelephony().getSimSerialNumber();
		} catch (Exception e) {
			return null;
		}
	}

	boolean isWifiConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			// Only a connected network of type TYPE_WIFI counts; no active network, one still
			// connecting, or mobile data all give false.
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			return false;
		}
	}

	int getScreenDensity() {
		return getMetrics().densityDpi;
	}

	int getScreenLayoutSize() {
		// Uses the same mask as getDeviceType, but returns the raw size constant instead of the
		// phone or tablet choice.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	int getScreenLayoutWidth() {
		// screenWidthDp and screenHeightDp are in density-independent pixels, while getScreenWidth
		// and getScreenHeight return physical pixels from DisplayMetrics.
		return context.getResources().getConfiguration().screenWidthDp;
	}

	int getScreenLayoutHeight() {
		return context.getResources().getConfiguration().screenHeightDp;
	}

	int getScreenWidth() {
		return getMetrics().widthPixels;
	}

	int getScreenHeight() {
		return getMetrics().heightPixels;
	}

	/** A new id for each run of the app. */
	String getSessionId() {
		return this.sessionId;
	}

	String getAppSessionId() {
		return this.sessionId;
	}

	/** Nothing in the SDK reads an ads setting: ads are never disabled by it. */
	boolean getAdsDisabled() {
		return false;
	}

	/** 0: no limit-ad-tracking state known. */
	int getAdsLimitState() {
		return 0;
	}

	/* Values that no source on the device holds. */

	String getAppAnalyticsId() {
		return null;
	}

	String getAdDeviceId() {
		return null;
	}

	String getAdNetwork() {
		return null;
	}

	String getAdNetworkSecondary() {
		return null;
	}

	String getAppCampaign() {
		return null;
	}

	String getGeo() {
		return null;
	}

	String getPlatformKey() {
		return null;
	}

	private DisplayMetrics getMetrics() {
		// The metrics are read again on each call, so the values follow configuration changes such
		// as rotation.
		return context.getResources().getDisplayMetrics();
	}

	private TelephonyManager getTelephony() {
		// A null service makes the caller throw, and every telephony getter catches that and
		// returns null.
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private String getNetworkOperator() {
		try {
			// The operator string is the MCC followed by the MNC; a null here makes both code
			// getters return null.
			return getTelephony().getNetworkOperator();
		} catch (Exception e) {
			return null;
		}
	}
}
