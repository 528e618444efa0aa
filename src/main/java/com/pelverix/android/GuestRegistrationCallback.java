/*
 * Handles the reply to a guest registration from AccountManager.registerGuest. A JSON object with
 * isNew, userUuid and sessionToken is saved as a guest account, and listeners are told the session
 * is ready. Anything else reports an error.
 */
package com.pelverix.android;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class GuestRegistrationCallback extends ApiCallback {
	final AccountManager owner;
	
	GuestRegistrationCallback(final AccountManager owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onRequestStarted(final RequestHandle handle) {
		// Keeps AccountManager busy until the reply arrives and lets the request be cancelled.
		owner.pendingHandle  = handle;
	}
	
	@Override
	public final void onSuccess(String result) {
		try {
			JsonElement obj = new JsonParser().parse(result);
			if (obj.isJsonObject()) {
				JsonObject data = obj.getAsJsonObject();
				// isNew must be present and numeric; otherwise this throws and the reply is
				// treated as a General error.
				Boolean isNew = (data.get("isNew").getAsInt() == 1); 
				final String userId = data.get("userUuid").getAsString();
				final String sessionToken = data.get("sessionToken").getAsString();
				this.owner.saveUserCredentials(userId, sessionToken, AccountManager.AccountType.UserAccountTypeGuest);
				Nextpeer.getInstance().onAccountTypeChanged(AccountManager.AccountType.UserAccountTypeGuest);
				this.owner.notifyUserReady();
				NpLog.debug("User registration completed");
			}
			else {
				NpLog.error("User registration failed due to JSON parse problem");
				this.owner.onRegistrationFailed(ErrorType.General);
			}
			
		}
		catch (final Exception e) {
			NpLog.error("User registration failed due to JSON parse error " + e);
			this.owner.onRegistrationFailed(ErrorType.General);
		}
	}
	
	@Override
	public final void onFailure(final Throwable error, final ErrorType errorType) {
		NpLog.error("User registration failed with error " + error);
		// No logout here, because registerGuest already cleared the old credentials before sending
		// the request.
		this.owner.onRegistrationFailed(errorType);
	}
}
