/*
 * Shows the web dialog as soon as the builder has created it from its parameters.
 */
package com.pelverix.android;

final class WebDialogShowListener implements WebDialog.WebDialogReadyListener
{
    final UserCustomizeFragment owner;

    WebDialogShowListener(final UserCustomizeFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onDialogReady(final WebDialog dialog) {
        dialog.show();
    }
}
