package com.pelverix.android;

final class DialogReadyListener implements Dialog2.WebDialogReadyListener {

	final MenuActionListener owner;
	
	DialogReadyListener(MenuActionListener menuActionListener) {
		owner = menuActionListener;
	}
	
	@Override
	public void onDialogReady(final Dialog2 dialog) {
		// The web dialog is shown only once its builder reports it ready.
		dialog.show();
	}
}
