/*
 * Gives empty defaults for the three profile events, so subclasses override only what they need.
 */
package com.pelverix.android;

abstract class ProfileListenerAdapter{
	
	public void onFetchUserProfileFailed(ApiCallback.ErrorType error) {
		
	}
	public void onFetchUserProfileSuccessfully(UserProfile profile) {
		
	}

	public void onShouldReauthenticate() {
		
	}
}
