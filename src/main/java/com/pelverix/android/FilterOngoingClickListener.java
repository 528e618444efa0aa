/*
 * Handles a tap on the inactive ongoing filter button: dispatches an analytics event, then
 * switches the fragment's list to ongoing matches.
 */
package com.pelverix.android;

import android.view.View;

final class FilterOngoingClickListener implements View.OnClickListener {
	
	final CurrentMatchesFragment fragment;
	
	FilterOngoingClickListener(final CurrentMatchesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		AnalyticsManager.dispatch("NPA_CURRENT_MATCHES_FILTER_ON_GOING_DISPLAY");
		fragment.showOngoing();
	}
	
}
