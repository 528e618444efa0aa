/*
 * Handles a tap on the inactive past filter button: dispatches an analytics event, then switches
 * the fragment's list to past matches.
 */
package com.pelverix.android;

import android.view.View;

final class FilterPastClickListener implements View.OnClickListener {
	
	final CurrentMatchesFragment fragment;
	
	FilterPastClickListener(final CurrentMatchesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View v) {
		AnalyticsManager.dispatch("NPA_CURRENT_MATCHES_FILTER_PAST_DISPLAY");
		fragment.showPast();
	}
}
