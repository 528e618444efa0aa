/*
 * Shows a WebDialog as soon as it reports ready; RandomResultsMenuListener uses it for
 * profile-defined link items.
 */
package com.pelverix.android;

final class DialogReadyListener implements WebDialog.WebDialogReadyListener {

	final RandomResultsMenuListener owner;
	
	DialogReadyListener(RandomResultsMenuListener menuListener) {
		owner = menuListener;
	}
	
	@Override
	public void onDialogReady(final WebDialog dialog) {
		dialog.show();
	}
}
