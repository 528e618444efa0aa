package com.pelverix.android;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.pelverix.android.facebook.Request;
import com.pelverix.android.facebook.Session;

import java.util.ArrayList;

/**
 * Signs the user in with the social network and then registers the social account with the
 * Nextpeer servers. The listeners hear the start of a sign-in and how it ended.
 */
final class FacebookSupport implements Session.StatusCallback, AccountManager.UserSessionListener, ProfileUpdater.ProfileFetchListener {

	/**
	 * Social session events, in the order a sign-in gives them.
	 */
	static interface SessionListener {
		/** A sign-in has started. */
		public void onSignInStarted();

		/** The sign-in ended with a social account registered with the servers. */
		public void onSignInSucceeded();

		/** The sign-in failed. */
		public void onSignInFailed();

		/** The user cancelled the sign-in. */
		public void onSignInCancelled();
	}

	/**
	 * Hands the answer of the social user request to its owner.
	 */
	static final class BrokerCallbacks {
		final FacebookSupport owner;

		BrokerCallbacks(final FacebookSupport owner) {
			this.owner = owner;
		}
	}

	private final Context context;
	private final ArrayList<SessionListener> listeners = new ArrayList<SessionListener>();

	FacebookSupport(final Context context) {
		this.context = context;
	}

	/**
	 * @return true when the social sign-in SDK is present.
	 */
	static boolean isInstalled() {
		try {
			Class.forName("com.pelverix.android.facebook.Session");
			return true;
		} catch (final ClassNotFoundException e) {
			return false;
		}
	}

	static boolean isSsoAvailable() {
		return isInstalled();
	}

	/**
	 * Closes the social session and forgets its cached token.
	 */
	static void clearCredentials(final Context context) {
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(context);
		}
		session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	/**
	 * Drops the active social session; the token cache stays for the next sign-in.
	 */
	static void clearSession(final Context context) {
		Session.setActiveSession(null);
	}

	final void addListener(final SessionListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	final boolean isOpened() {
		final Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	/**
	 * Starts a sign-in for the fragment: from the cached social session when it is open, else
	 * through the sign-in activity, whose result reaches the session via the fragment.
	 */
	final void attach(final Fragment fragment, final SessionListener listener) {
		addListener(listener);
		listener.onSignInStarted();

		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(this.context);
			Session.setActiveSession(session);
		}
		if (session.isOpened()) {
			call(session, false);
		} else {
			session.openForRead(fragment, this);
		}
	}

	final void onCreate(final Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			final Session restored = Session.restoreSession(this.context, savedInstanceState);
			if (restored != null) {
				Session.setActiveSession(restored);
			}
		}
	}

	/**
	 * The local sign-in keeps no screen state over a pause; listeners of fragments that have left
	 * are skipped when the next event is told.
	 */
	final void onPause() {
	}

	final void onResume(final Fragment fragment) {
	}

	@Override
	public final void call(final Session session, final boolean cancelled) {
		if (session.isOpened()) {
			Request.newMeRequest(session, new FacebookUserCallback(new BrokerCallbacks(this))).executeAsync();
		} else if (cancelled) {
			notifyListeners(3);
		} else {
			notifyListeners(2);
		}
	}

	/**
	 * The social user is known: registers the social account unless it is the current one.
	 */
	final void login(final String facebookUserId, final String accessToken) {
		final AccountManager accountManager = AccountManager.getInstance();
		if (accountManager == null) {
			notifyListeners(2);
		} else if (accountManager.getAccountType() == AccountManager.AccountType.UserAccountTypeFacebook
				&& TextUtils.equals(facebookUserId, accountManager.getFacebookUserId()) && !accountManager.hasNoCredentials()) {
			notifyListeners(1);
		} else {
			accountManager.addListener(this);
			accountManager.saveFacebookCredentials(facebookUserId, accessToken);
		}
	}

	final void onLoginFailed() {
		notifyListeners(2);
	}

	/**
	 * The social account is registered: the profile is fetched again for it before the sign-in
	 * counts as done.
	 */
	@Override
	public final void onReady() {
		final ProfileUpdater updater = new ProfileUpdater();
		updater.setListener(this);
		updater.fetchProfile(true);
	}

	@Override
	public final void onSuccess() {
		notifyListeners(1);
	}

	@Override
	public final void onFailure(final ApiCallback.ErrorType error) {
		notifyListeners(2);
	}

	/**
	 * The servers refused the social account: its token is dropped, so the next sign-in asks again.
	 */
	@Override
	public final void onError(final ApiCallback.ErrorType error) {
		clearCredentials(this.context);
		notifyListeners(2);
	}

	/**
	 * Tells each listener still on screen how the sign-in ended (1 registered, 2 failed,
	 * 3 cancelled); they add themselves back.
	 */
	private void notifyListeners(final int outcome) {
		final ArrayList<SessionListener> current = new ArrayList<SessionListener>(this.listeners);
		this.listeners.clear();
		for (final SessionListener listener : current) {
			if (listener instanceof Fragment && !((Fragment) listener).isAdded()) {
				continue;
			}
			if (outcome == 1) {
				listener.onSignInSucceeded();
			} else if (outcome == 2) {
				listener.onSignInFailed();
			} else {
				listener.onSignInCancelled();
			}
		}
	}
}
