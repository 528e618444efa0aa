package com.pelverix.android;

/**
 * Handles the match sign-in request with the same rules as tournament sign-in. Both write the same
 * pendingRequest field.
 */
final class MatchSignInCallback extends ApiCallback {
	
	final TournamentService tournament;
	
	MatchSignInCallback(TournamentService tournament) {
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
			tournament.onSignInFailed();
		}
		
		
	}
	
	@Override
	public final void onFailure(Throwable error, ApiCallback.ErrorType errorType) {
		NpLog.error("Match Sign In failed with error " + error);
		tournament.onSignInFailed();
	}

}
