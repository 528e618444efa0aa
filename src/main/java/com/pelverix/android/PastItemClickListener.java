/*
 * Forwards a tap on a past-match row to the fragment's match listener, reading the match from
 * whichever adapter the list holds and dispatching an analytics event first.
 */
package com.pelverix.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

final class PastItemClickListener implements AdapterView.OnItemClickListener {
	
	final CurrentMatchesFragment fragment;
	
	PastItemClickListener(final CurrentMatchesFragment fragment) {
		this.fragment = fragment;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final ArrayAdapter<TournamentMatch> arrayAdapter = (ArrayAdapter<TournamentMatch>) parent.getAdapter();
		
		AnalyticsManager.dispatch("NPA_CURRENT_MATCHES_TAPPED_PAST_MATCH");
		final TournamentMatch match = arrayAdapter.getItem(position);
		// matchListener is null after onDelegateDetach, so taps then are dropped.
		if (fragment.matchListener != null) {
			fragment.matchListener.onMatchSelected(match);
		}
	}

}
