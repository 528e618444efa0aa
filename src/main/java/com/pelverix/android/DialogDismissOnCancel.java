/*
 * Closes a WebDialog when the user cancels it, then reports onComplete to its listener, unless the
 * completed flag shows that another finish path already reported.
 */
package com.pelverix.android;

import android.content.DialogInterface;

final class DialogDismissOnCancel implements DialogInterface.OnCancelListener
{
    final WebDialog dialog;

    DialogDismissOnCancel(final WebDialog dialog) {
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
