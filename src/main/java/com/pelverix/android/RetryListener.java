/*
 * Turns confirmation of an alert into a profile retry request to the attached delegate, when one
 * is attached.
 */
package com.pelverix.android;

final class RetryListener implements ConfirmAlertDialogFragment.OnConfirmListener {
    final UserLoadingFragment owner;

    RetryListener(UserLoadingFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onConfirm() {
        if (owner.listener != null) {
            owner.listener.onProfileRetry();
        }
    }
}
