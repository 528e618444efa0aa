package com.pelverix.android;

final class DialogReadyListener implements WebDialog.WebDialogReadyListener {

	final MenuActionListener owner;
	
	DialogReadyListener(MenuActionListener menuActionListener) {
		owner = menuActionListener;
	}
	
	@Override
	public void onDialogReady(final WebDialog dialog) {
		// The web dialog is shown only once its builder reports it ready.
		dialog.show();
	}
}
