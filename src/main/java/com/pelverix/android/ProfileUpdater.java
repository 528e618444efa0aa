/*
 * Obtains the user profile, registering a guest session first when no credentials exist. It
 * listens to the account manager only while a login or guest registration is pending, and starts
 * the profile fetch from onReady. A single inner listener relays the fetch outcome to the optional
 * ProfileFetchListener and then unregisters itself. dispose detaches both listeners and cancels
 * any session or profile work still running.
 */
package com.pelverix.android;

final class ProfileUpdater implements AccountManager.UserSessionListener {
	interface ProfileFetchListener {
		void onSuccess();
		void onFailure(ApiCallback.ErrorType error);
	}
	
	private final AccountManager sessionManager;
	private final ProfileManager profileManager;
	private ProfileFetchListener listener;
	/**
	 * At most one is registered with the profile manager; startProfileFetch removes any earlier
	 * one first, so a repeated fetch does not deliver its result twice.
	 */
	private ProfileResultListener profileListener;
	/**
	 * Kept in a field because guest registration and login finish later; the fetch started from
	 * onReady then uses the value from the original call.
	 */
	private boolean forceRefresh;
	
	private final class ProfileResultListener extends ProfileListenerAdapter {
		@Override
		public void onFetchUserProfileFailed(ApiCallback.ErrorType error) {
			NpLog.error("NPUserProfileFetcher - failed fetching profile.");
			if (listener != null) {
				listener.onFailure(error);
			}
			
			if (profileListener != null) {
				profileManager.removeListener(profileListener);
				profileListener = null;
			}
		}

		@Override
		public void onFetchUserProfileSuccessfully(UserProfile localProfile) {
			NpLog.debug("NPUserProfileFetcher - success fetching profile.");
			if (listener != null) {
				listener.onSuccess();
			}
			
			if (profileListener != null) {
				profileManager.removeListener(profileListener);
				profileListener = null;
			}
		}

		@Override
		public void onShouldReauthenticate() {
			// Logs out and restarts with a forced fetch; this listener stays registered until the
			// next startProfileFetch replaces it.
			NpLog.debug("success fetching profile, reauthenticating...");
			AccountManager.getInstance().logout();
			fetchProfile(true);
		}
	};
	
	public ProfileUpdater()	{
		this.listener = null;
		this.forceRefresh = false;
		
		sessionManager = AccountManager.getInstance();
		profileManager = ProfileManager.getInstance();
	}

	private void startProfileFetch() {
		if (profileListener != null) {
			profileManager.removeListener(profileListener);
			profileListener = null;
		}
		
		profileListener = new ProfileResultListener();
		profileManager.addListener(profileListener);
		profileManager.fetchProfile(forceRefresh);
	}
	
	public final void fetchProfile() {
		fetchProfile(false);
	}
	
	public final void setListener(ProfileFetchListener listener) {
		this.listener = listener;
	}
	
	@Override
    public final void onError(ApiCallback.ErrorType error) {
		NpLog.error("NPUserProfileFetcher - failed registering.");
		if (listener != null) {
			listener.onFailure(error);
		}
		
		sessionManager.removeListener(this);
	}

	public final void registerWithCredentials(String username, String accessToken) {
		// Makes the fetch that onReady starts after this login ignore any cached profile.
		forceRefresh = true;
		sessionManager.addListener(this);
		sessionManager.login(username, accessToken);
	}
	
	public final void fetchProfile(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
		if (sessionManager.hasNoCredentials()) {
			sessionManager.addListener(this);
			sessionManager.registerGuest();
		}
		else {
			startProfileFetch();
		}
	}
	
	public final void dispose() {
		sessionManager.removeListener(this);
		// Listeners are removed before cancelling, so callbacks from the cancelled work no longer
		// reach this object.
		if (sessionManager.isBusy()) {
			sessionManager.cancelPendingRequest();
		}
		
		if (profileListener != null) {
			profileManager.removeListener(profileListener);
			profileListener = null;
		}
		
		if (profileManager.isLoading()) {
			profileManager.cancelFetch();
		}
	}

	@Override
	public final void onReady() {
		NpLog.debug("NPUserProfileFetcher - success registering.");
		
		startProfileFetch();
		
		sessionManager.removeListener(this);
	}


}
