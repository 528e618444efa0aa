/*
 * Routes cancellation of the host's loading dialog to cleanUp, which cancels pending requests and
 * backs out of the current screen.
 */
package com.pelverix.android;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    final RootFragmentHost owner;
    
    DialogCancelListener(RootFragmentHost rootFragmentHost) {
        owner = rootFragmentHost;
    }
    
    @Override
    public final void onCancel(DialogInterface dialog) {
        owner.cleanUp();
    }
    
}
