package com.pelverix.android;

final class WebDialogShowListener implements Dialog2.WebDialogReadyListener
{
    final UserCustomizeFragment owner;

    WebDialogShowListener(final UserCustomizeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDialogReady(final Dialog2 dialog) {
        dialog.show();
    }
}
