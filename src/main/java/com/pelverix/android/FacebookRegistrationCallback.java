/*
 * Handles the server reply to a Facebook registration started by
 * AccountManager.saveFacebookCredentials. On success it saves the returned id and token as a
 * Facebook account, reports the type change and notifies ready. A bad reply or a failed request
 * reports an error to AccountManager's listeners instead.
 */
package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class FacebookRegistrationCallback extends ApiCallback {
	final AccountManager owner;
	
	FacebookRegistrationCallback(final AccountManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onRequestStarted(final RequestHandle handle) {
		// Keeps AccountManager busy until the reply arrives and lets cancelPendingRequest cancel
		// this request.
		this.owner.pendingHandle  = handle;
	}
	
	@Override
	public final void onSuccess(final String result) {
		try {
			JsonElement obj = new JsonParser().parse(result);
			if (obj.isJsonObject()) {
				JsonObject data = obj.getAsJsonObject();
				// A missing userUuid or sessionToken makes get return null and the call throw,
				// which the catch turns into a General error.
				final String userId = data.get("userUuid").getAsString();
				final String sessionToken = data.get("sessionToken").getAsString();
				this.owner.saveUserCredentials(userId, sessionToken, AccountManager.AccountType.UserAccountTypeFacebook);
				NpLog.debug("Facebook User registration completed");
				Nextpeer.getInstance().onAccountTypeChanged(AccountManager.AccountType.UserAccountTypeFacebook);
				this.owner.notifyUserReady();
			}
			else {
				NpLog.error("Facebook User registration failed due to JSON parse issue");
				this.owner.onRegistrationFailed(ErrorType.General);
			}
			
		}
		catch (final Exception e) {
			NpLog.error("Facebook User registration failed due to JSON parse error " + e);
			this.owner.onRegistrationFailed(ErrorType.General);
		}
	}
	
	@Override
	public final void onFailure(final Throwable error, final ErrorType errorType) {
		NpLog.error("Facebook user registration failed with error " + error);
		// Unlike a bad reply, a failed request logs the user out first, which also wipes the
		// stored social credentials.
		this.owner.logout();
		this.owner.onRegistrationFailed(errorType);
	}
}
