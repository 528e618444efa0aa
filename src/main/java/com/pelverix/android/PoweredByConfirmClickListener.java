/*
 * Closes the powered-by dialog when its confirm button is tapped and records a cancelled event.
 * The dialog sets itself non-cancelable, so back presses and outside taps do not close it.
 */
package com.pelverix.android;

import android.view.View;

/**
 * Powered by confirm click listener.
 */
final class PoweredByConfirmClickListener implements View.OnClickListener {
    
    final PoweredByDialogFragment host;
    
    PoweredByConfirmClickListener(final PoweredByDialogFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View v) {

        this.host.dismiss();
        
        // Dispatch cancelled message
        AnalyticsManager.dispatch("NPA_POWERED_BY_DIALOG_CANCELLED");
    }
}
