/*
 * Closes the whole WebDialog when its loading progress dialog is cancelled. It reports onComplete
 * unless the completed flag shows the dialog already finished another way.
 */
package com.pelverix.android;

import android.content.DialogInterface;

final class ProgressDismissOnCancel implements DialogInterface.OnCancelListener
{
    final WebDialog dialog;

    ProgressDismissOnCancel(final WebDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        dialog.dismiss();
        if ((null != this.dialog.listener) && (false == this.dialog.completed)) {
            this.dialog.completed = true;
            this.dialog.listener.onComplete();
        }
    }
}
