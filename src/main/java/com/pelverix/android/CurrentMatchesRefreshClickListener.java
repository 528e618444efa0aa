/*
 * Handles taps on the refresh button: shows a progress message, reuses or creates the fragment's
 * ProfileUpdater, registers the fragment as its listener and starts a fetch, whose result the
 * fragment's onSuccess or onFailure handles.
 */
package com.pelverix.android;

import android.view.View;

final class CurrentMatchesRefreshClickListener implements View.OnClickListener {
	
	final CurrentMatchesFragment fragment;
	
	CurrentMatchesRefreshClickListener(final CurrentMatchesFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public final void onClick(final View v) {
		fragment.showProgress(fragment.getString(R.string.np__current_matches_updating_user_profle));
		
		if (fragment.profileUpdater == null) {
			fragment.profileUpdater = new ProfileUpdater();
		}
		fragment.profileUpdater.setListener(fragment);
		fragment.profileUpdater.fetchProfile(true);
	}
}
