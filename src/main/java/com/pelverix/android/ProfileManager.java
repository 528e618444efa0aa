package com.pelverix.android;

import android.text.TextUtils;

import java.util.Arrays;

final class ProfileManager {
	private static ProfileManager instance = null;

	volatile boolean loading 						= false;
	UserProfile profile 							= null;
	RequestHandle pendingHandle 					= null;
	final ListenerList<ProfileListenerAdapter> listeners 	= new ListenerList<ProfileListenerAdapter>();
	public final LocalUserPrefs preferences			= new LocalUserPrefs();

	private ProfileManager() {
	}
	
	public static ProfileManager getInstance() {
		return instance;
	}
	
	public static void init() {
		if (instance == null) {
			instance = new ProfileManager();
		}
	}
	
	final void notifyProfileFetched() {
		this.pendingHandle = null;
    	this.loading = false;
    	final UserProfile userProfile = this.profile;
    	
    	NpLog.info(profile.peerSection.getLogMessage());
    	
    	// Store the user preferences
    	this.preferences.setCookies(this.profile.peerSection.cookies);
    	this.preferences.setLastUserState(this.profile.settings.lastUserState);
    	this.preferences.setNewUserState(this.profile.settings.newUserState);
    	this.preferences.setPskAccuracy(this.profile.settings.pskAccuracy);
    	this.preferences.setPsk(this.profile.peerSection.getPsk());
    	this.preferences.setGameId(this.profile.game.id);
    	
    	// Sort peer section data by order
    	final ProfileItemComparator comparator = new ProfileItemComparator(this);
    	Arrays.sort(this.profile.peerSection.getPrimaryItems(), comparator);
    	Arrays.sort(this.profile.peerSection.getSecondaryItems(), comparator);
    	
    	// Notify listeners
    	int len = this.listeners.size();
    	while (len > 0) {
    		final ProfileListenerAdapter listener = this.listeners.get(--len);
    		listener.onFetchUserProfileSuccessfully(userProfile);
    	}
    	this.listeners.clear();
	}
	
	public final void addListener(final ProfileListenerAdapter listener) {
		this.listeners.add(listener);
	}
	
	/**
	 * Fetches the user profile. This action will happen asynchronously. 
	 * Listeners added with {@link ProfileManager#addListener(ProfileListenerAdapter)} 
	 * get a callback upon completion.
	 * @param reauthenticate If true, the profile is fetched from the server even when 
	 * a cached one is available.
	 */
	public final void fetchProfile(final boolean reauthenticate) {
		if (!isLoading()) {
			if (reauthenticate || getProfile() == null || getProfile().needsProfileUpdate()) {		
				this.loading = true;
				String name = this.preferences.getName();
				String avatarUrl = this.preferences.getAvatarUrl();
				final ConnectionStage lastUserState = LocalUserPrefs.getLastUserStateCode();
				final boolean accessData = !TextUtils.isEmpty(name) || !TextUtils.isEmpty(avatarUrl);
				WebServiceClient.getInstance().enterEntryPoint(name, avatarUrl, lastUserState, new ProfileFetchCallback(this, accessData));
			}
			else {
				notifyProfileFetched();
			}
		}
	}
	
	/**
	 * Removes a profile listener from listening on profile state changes. 
	 * @param listener The listener that will be removed from listening on profile state changes.
	 */
	public final void removeListener(final ProfileListenerAdapter listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Is a background profile fetch in progress?
	 * @return True if a profile fetch is in progress. This usually occurs as a result of 
	 * calling {@link ProfileManager#fetchProfile(boolean)}.
	 */
	public final boolean isLoading() {
		return this.loading || this.pendingHandle != null;
	}
	
	/**
	 * Returns the NP user profile.
	 * @return The NP user profile if it's available. Otherwise it will return null.
	 */
	public final UserProfile getProfile() {
		return (this.isLoading() ? null : this.profile);
	}
	
	/**
	 * Cancels a fetch profile action in progress.
	 */
	public final void cancelFetch() {
		if (this.pendingHandle != null) {
			WebServiceClient.getInstance().cancelRequest(this.pendingHandle);
		}
		this.pendingHandle = null;
		this.loading = false;
	}
}
