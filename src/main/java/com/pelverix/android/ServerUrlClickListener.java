/*
 * Handles taps on a server-URL button built by HomeFragment: it logs that URL's own analytics
 * name, then builds a web dialog for the URL in the fragment's activity, which is shown once
 * ready.
 */
package com.pelverix.android;

import android.view.View;
import com.pelverix.android.UserProfile.PeerSection.ServerUrl;
import com.pelverix.android.WebDialog.SimpleWebDialogBuilder;

final class ServerUrlClickListener implements View.OnClickListener {

	private final ServerUrl serverUrl;
	final HomeFragment homeFragment;

	ServerUrlClickListener(HomeFragment fragment, ServerUrl serverUrl) {

		this.homeFragment = fragment;
		this.serverUrl = serverUrl;
	}

	@Override
	public void onClick(View v) {

		AnalyticsManager.dispatch(serverUrl.getAnalyticsName());
		new SimpleWebDialogBuilder(homeFragment.getActivity(), serverUrl.getUrl()).show(new ServerUrlDialogListener(this));
	}

}
