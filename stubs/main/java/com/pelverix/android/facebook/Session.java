/*
 * Stand-in: the social sign-in SDK's session. No network sign-in: LoginActivity signs a local test user
 * in and this session keeps its token (a token the web API stand-in accepts) in a local token cache.
 */
package com.pelverix.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.Date;

public class Session {

	/** Request code of the sign-in activity (fits the 16 bits a fragment's request may use). */
	public static final int REQUEST_CODE = 0xface;

	static final String EXTRA_TOKEN = "access_token";
	static final String EXTRA_EXPIRES = "expires";
	static final String EXTRA_USER_ID = "user_id";

	private static final String CACHE = "np_social_session";
	private static final String SAVED_KEY = "np_social_session_saved";

	/**
	 * Told once a sign-in that {@link #openForRead} started has ended: opened, cancelled or failed.
	 */
	public interface StatusCallback {
		void call(Session session, boolean cancelled);
	}

	private static Session activeSession = null;

	private final Context context;
	private String accessToken = null;
	private Date expirationDate = new Date(0);
	private String userId = null;
	private StatusCallback callback = null;

	/** Opens from the token cache when a sign-in is cached there. */
	public Session(final Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		final SharedPreferences cache = cache();
		set(cache.getString(EXTRA_TOKEN, null), cache.getLong(EXTRA_EXPIRES, 0), cache.getString(EXTRA_USER_ID, null));
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(final Session session) {
		activeSession = session;
	}

	public final Date getExpirationDate() {
		return expirationDate;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	/** The signed in user's id (what a "me" request answers). */
	final String getUserId() {
		return userId;
	}

	public final boolean isOpened() {
		return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userId) && expirationDate.after(new Date());
	}

	/** Starts the sign-in activity from the fragment; the result comes back through onActivityResult. */
	public final void openForRead(final Fragment fragment, final StatusCallback callback) {
		this.callback = callback;
		fragment.startActivityForResult(new Intent(fragment.getActivity(), LoginActivity.class), REQUEST_CODE);
	}

	public final boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data) {
		if (requestCode != REQUEST_CODE) {
			return false;
		}
		final boolean cancelled = resultCode != Activity.RESULT_OK;
		if (!cancelled && data != null) {
			set(data.getStringExtra(EXTRA_TOKEN), data.getLongExtra(EXTRA_EXPIRES, 0), data.getStringExtra(EXTRA_USER_ID));
			if (isOpened()) {
				cache().edit().putString(EXTRA_TOKEN, accessToken).putLong(EXTRA_EXPIRES, expirationDate.getTime())
						.putString(EXTRA_USER_ID, userId).commit();
			}
		}
		final StatusCallback pending = this.callback;
		this.callback = null;
		if (pending != null) {
			pending.call(this, cancelled);
		}
		return true;
	}

	/** Closes the session and wipes the token cache. */
	public final void closeAndClearTokenInformation() {
		set(null, 0, null);
		cache().edit().clear().commit();
	}

	public static void saveSession(final Session session, final Bundle bundle) {
		if (session != null && bundle != null && session.isOpened()) {
			bundle.putStringArray(SAVED_KEY, new String[] { session.accessToken, String.valueOf(session.expirationDate.getTime()), session.userId });
		}
	}

	/** Gives back a session that {@link #saveSession} stored in the bundle, or null. */
	public static Session restoreSession(final Context context, final Bundle bundle) {
		final String[] saved = bundle != null ? bundle.getStringArray(SAVED_KEY) : null;
		if (saved == null) {
			return null;
		}
		final Session session = new Session(context);
		session.set(saved[0], Long.parseLong(saved[1]), saved[2]);
		return session;
	}

	private void set(final String token, final long expires, final String id) {
		this.accessToken = token;
		this.expirationDate = new Date(expires);
		this.userId = id;
	}

	private SharedPreferences cache() {
		return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
	}
}
