/*
 * Click handler for the confirm button: it notifies the dialog's listener, if one is set, and then
 * always dismisses the dialog.
 */
package com.pelverix.android;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {

	final ConfirmAlertDialogFragment dialog;

	ConfirmClickListener(ConfirmAlertDialogFragment dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
		if (dialog.listener != null) {
			dialog.listener.onConfirm();
		}
		dialog.dismiss();
	}

}
