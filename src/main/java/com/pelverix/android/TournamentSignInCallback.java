/*
 * Tracks a tournament sign-in request: the handle is stored in pendingRequest when the request
 * starts, and the response decides between onSignInSucceeded and onSignInFailed.
 */
package com.pelverix.android;

final class TournamentSignInCallback extends ApiCallback {
	
	final TournamentService tournament;
	
	TournamentSignInCallback(TournamentService tournament) {
		this.tournament = tournament;
	}

	@Override
	public final void onRequestStarted(RequestHandle handle) {
		tournament.pendingRequest = handle;
	}
	
	@Override
	public final void onSuccess(String responseContent) {
		
		boolean parseSuccessful = tournament.parseSignInResponse(responseContent);
		
		if (parseSuccessful) {
			tournament.onSignInSucceeded();
		} else {
			// A response that fails to parse is treated the same as a failed request.
			tournament.onSignInFailed();
		}
		
		
	}
	
	@Override
	public final void onFailure(Throwable error, ApiCallback.ErrorType errorType) {
		NpLog.error("Tournament Sign In failed with error " + error);
		tournament.onSignInFailed();
	}
	
}
