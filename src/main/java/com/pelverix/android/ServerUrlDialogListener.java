/*
 * Ready callback for the server-URL web dialog; it shows the dialog as soon as the builder hands
 * it over.
 */
package com.pelverix.android;

import com.pelverix.android.WebDialog.WebDialogReadyListener;

final class ServerUrlDialogListener implements WebDialogReadyListener {
    
    final ServerUrlClickListener clickListener;

    ServerUrlDialogListener(ServerUrlClickListener clickListener) {

        this.clickListener = clickListener;
    }

    @Override
    public void onDialogReady(WebDialog dialog) {

        dialog.show();
    }
}
