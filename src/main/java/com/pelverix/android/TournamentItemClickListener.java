/*
 * Forwards a tapped tournament row to the selection fragment's delegate after logging the tap.
 */
package com.pelverix.android;

import android.view.View;
import android.widget.AdapterView;

final class TournamentItemClickListener implements AdapterView.OnItemClickListener {

	final TournamentSelectionFragment owner;

	TournamentItemClickListener(TournamentSelectionFragment tournamentSelectionFragment) {
		this.owner = tournamentSelectionFragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Track
		AnalyticsManager.dispatch("NPA_TOURNAMENT_SELECTION_TAPPED_ITEM");
		// A tap is ignored when the delegate has detached or no tournaments were loaded; position
		// indexes the same list that TournamentAdapter displays.
		if (owner.callbacks != null && owner.tournaments != null) {
			final Tournament tournament = owner.tournaments.get(position);
			owner.callbacks.onTournamentSelected(tournament);
		}
	}
}
