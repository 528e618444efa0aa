/*
 * Handles the replay button: it logs the tap, finishes the current tournament in TournamentService
 * and asks the host to show loading.
 */
package com.pelverix.android;

import android.view.View;

final class RandomResultsPlayAgainClickListener implements View.OnClickListener {

	final TournamentResultsRandomFragment owner;
	
	RandomResultsPlayAgainClickListener(final TournamentResultsRandomFragment owner) {
		this.owner = owner;
	}
	
	@Override
	public void onClick(View v) {
		AnalyticsManager.dispatch("NPA_TOURNAMENT_RESULTS_RANDOM_PLAY_AGAIN");
		TournamentService.getInstance().finish();
		// The delegate is null while detached, and then the loading screen is skipped.
		if (owner.callbacks != null) {
			owner.callbacks.showLoading();
		}
	}
}
