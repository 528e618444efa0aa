package com.pelverix.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelverix.android.FacebookSupport.SessionListener;
import com.pelverix.android.facebook.Session;

/**
 * Extend this {@link SessionFragment} when you need a {@link NextpeerActivity} to have a social
 * network session before starting.
 * 
 */
public abstract class SessionFragment extends BaseFragment implements SessionListener {
	
	/** The Facebook session object. */
	private FacebookSupport session = (AccountManager.getInstance() == null) ? null : AccountManager.getInstance().getSocialSession();
	
	/**
	 * Called when a sign-in ends without an account: true when the user cancelled it, false when it failed.
	 */
	protected abstract void onLoginFailed(boolean cancelled);
	
	/**
	 * Called once a sign-in has started.
	 */
	protected abstract void onLoginStarted();
	
	/**
	 * Called once a sign-in has ended with the social account registered.
	 */
	protected abstract void onLoginSucceeded();
	
	/**
	 * Handler executed when a sign-in has started.
	 */
	@Override
	public final void onSignInStarted() {
		onLoginStarted();
	}
	
	/**
	 * Subclasses call this to register with the social session. It does nothing when no
	 * AccountManager instance existed when the fragment was built.
	 */
	protected final void attachSession() {
		if (session != null) {
			session.attach(this, this);
		}
	}
	
	/**
	 * Method for getting if dialog its dismissible. It depends if the user its logged in in
	 * the social network session object.
	 * @return true if is dismissible, false otherwise.
	 */
	public final boolean isDismissable() {
		// The dialog can be dismissed unless a social session exists and is open.
		return session == null || !session.isOpened();
	}

	/**
	 * Handler executed when the sign-in has ended with the social account registered.
	 */
	@Override
	public final void onSignInSucceeded() {
		// Attach back
		if (session != null) {
			session.addListener(this);
		}
		
		onLoginSucceeded();
	}
	
	/**
	 * Executed when the sign-in failed.
	 */
	@Override
	public final void onSignInFailed() {
		// Attach back
		if (session != null) {
			session.addListener(this);
		}
		
		onLoginFailed(false);
	}
	
	/**
	 * Executed when the user cancelled the sign-in.
	 */
	@Override
	public final void onSignInCancelled() {
		// Attach back
		if (session != null) {
			session.addListener(this);
		}
		
		onLoginFailed(true);
	}

	/**
	 * Capturing the onActivityResult method of the base activity and forwarding it to the
	 * active Facebook {@link Session}.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The result goes to the static active Session, not to the field; the field only checks
		// that social support is present.
		super.onActivityResult(requestCode, resultCode, data);
		
		if (session != null) {
			final FragmentActivity activity = getActivity();
			final Session activeSession = Session.getActiveSession();
			if (activeSession != null) {
				activeSession.onActivityResult(activity, requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Passes the saved state to the social network session object.
	 * @param savedInstanceState The bundle instance.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (session != null) {
			// The saved state is passed on so the session can restore what onSaveInstanceState
			// stored.
			session.onCreate(savedInstanceState);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (session != null) {
			session.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (session != null) {
			// The fragment itself is passed on resume, unlike in onPause.
			session.onResume(this);
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (session != null) {
			final Session activeSession = Session.getActiveSession();
			if (activeSession != null) {
				// Stores the active Session in the bundle so onCreate can hand it back after
				// recreation.
				Session.saveSession(activeSession, outState);
			}
		}
	}
}
