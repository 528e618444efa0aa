/*
 * Handles the reply to the profile request from ProfileManager.fetchProfile and updates the
 * manager's shared fields directly. A reply is accepted only if Gson parses it into a valid
 * profile and no tournament has a negative limit. An accepted profile is stored, the saved name
 * and avatar are cleared or applied, and notifyProfileFetched persists settings and informs
 * listeners. On a reauthentication signal, a bad reply or a failure, listeners are notified from
 * last to first and cleared, and the loading state is reset.
 */
package com.pelverix.android;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;

final class ProfileFetchCallback extends ApiCallback {
	final ProfileManager owner;
	/**
	 * True when the request carried a saved name or avatar, as computed in fetchProfile.
	 */
	private final boolean reauthenticate;
	
	ProfileFetchCallback(final ProfileManager owner, final boolean reauthenticate) {
		this.owner = owner;
		this.reauthenticate = reauthenticate;
	}
	
	@Override
	public final void onReauthenticate() {
		NpLog.debug("Entrypoint held - should reauthenticate");
		// Clears the stored cookies before telling the listeners to reauthenticate.
		this.owner.preferences.setCookies(null);							
		int len = this.owner.listeners.size();
		while (len > 0) {
			final ProfileListenerAdapter listener = this.owner.listeners.get(--len);
			listener.onShouldReauthenticate();
		}
		this.owner.listeners.clear();
		this.owner.pendingHandle  = null;
		this.owner.loading = false;
	}
	
	
	@Override
	public final void onRequestStarted(final RequestHandle handle) {
		this.owner.pendingHandle  = handle;
	}
	
	@Override
	public final void onSuccess(final String response) {
		UserProfile profile = null;
		try {
			GsonBuilder builder = new GsonBuilder();
			// The player type needs its own deserializer; everything else uses Gson's default
			// mapping.
			builder.registerTypeAdapter(TournamentMatchPlayer.class, new TournamentMatchPlayer.TournamentMatchPlayerDeserializer());
			profile = builder.create().fromJson(response, UserProfile.class);
		}
		catch (final RuntimeException e) {
			NpLog.error("Entrypoint failed to parse profile with error: " + e);
			profile = null;
		}
		if (profile == null || !profile.isValid()) {
			NpLog.error("Entrypoint failed - could not parse the response content");
			
			this.owner.pendingHandle  = null;
			this.owner.loading = false;
			int len = this.owner.listeners.size();
			while (len > 0) {
				final ProfileListenerAdapter listener = this.owner.listeners.get(--len);
				listener.onFetchUserProfileFailed(ErrorType.General);
			}
			this.owner.listeners.clear();
		}
		else {
			boolean isParseError = false;
			for (final Tournament tournament : profile.tournaments) {
				// A single negative limit rejects the whole profile, e.g. limits 5, 0, -1 fail on
				// the third tournament.
				if (tournament.getLimit() < 0) {
					isParseError = true;
					break;
				}
			}
			if (!isParseError) {
				NpLog.debug("Entrypoint completed successfully");
				this.owner.profile = profile;
				// If the saved values were already sent, the server's profile is kept as is and
				// the local copies are dropped. Otherwise non-empty saved values override the
				// server's name and avatar.
				if (reauthenticate) {
					// The saved name and avatar were sent with the request, clear them
					this.owner.preferences.setName(null);
					this.owner.preferences.setAvatarUrl(null);
				}
				else {
					// Apply saved user preferences on the profile
					final String name = this.owner.preferences.getName();
					if (!TextUtils.isEmpty(name)) {
						this.owner.profile.setName(name);
					}
					final String avatarUrl = this.owner.preferences.getAvatarUrl();
					if (!TextUtils.isEmpty(avatarUrl)) {
						this.owner.profile.setAvatarUrl(avatarUrl);
					}
				}
				this.owner.notifyProfileFetched();
			}
			else {
				NpLog.error("Entrypoint failed - could not parse the response content");
				
				this.owner.pendingHandle  = null;
				this.owner.loading = false;
				int len = this.owner.listeners.size();
				while (len > 0) {
					final ProfileListenerAdapter listener = this.owner.listeners.get(--len);
					listener.onFetchUserProfileFailed(ErrorType.General);
				}
				this.owner.listeners.clear();
			}
		}
		// Runs after every branch; on the success path notifyProfileFetched has already cleared
		// it.
		this.owner.pendingHandle  = null;
	}
	
	@Override
	public final void onFailure(final Throwable error, final ErrorType errorType) {
		NpLog.error("Entrypoint failed with error " + error);
		
		this.owner.pendingHandle  = null;
		this.owner.loading = false;
		int len = this.owner.listeners.size();
		// Listeners are called from the last added to the first and then removed, so each must
		// register again for another fetch.
		while (len > 0) {
			final ProfileListenerAdapter listener = this.owner.listeners.get(--len);
			listener.onFetchUserProfileFailed(errorType);
		}
		this.owner.listeners.clear();
	}
}
