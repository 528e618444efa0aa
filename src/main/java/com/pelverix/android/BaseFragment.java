/*
 * Base screen that tracks whether it is attached to an activity, owns a progress dialog and can
 * show a single report-to-support dialog that points back to it. The attached flag is set in
 * onAttach and cleared in onDetach, and both dialogs check it before showing. In onStart, if the
 * subclass opts in through requiresSupportedDelegate and the activity is a DelegateProvider, the
 * delegate for getScreen() is passed to onDelegateReady. onStop then calls onDelegateDetach and
 * dismisses the progress dialog.
 */
package com.pelverix.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

public abstract class BaseFragment extends Fragment implements ReportToSupportDialog.ReportToSupportListener {

    private ProgressDialog progressDialog = null;

    private boolean attached = false;

    /**
     * Delegates with titleId 0, the fixed default dialog id and no prefix; every overload ends in
     * the four-argument version.
     */
    final void showReportToSupportDialog(final int descId) {
        this.showReportToSupportDialog(0, descId);
    }

    final void showReportToSupportDialog(final int titleId, final int descId) {
        this.showReportToSupportDialog(titleId, descId, 0xfff4d4b1, null);
    }

    final void showReportToSupportDialog(final int titleId, final int descId,
            final int dialogId) {
        this.showReportToSupportDialog(titleId, descId, dialogId, null);
    }

    final void showReportToSupportDialog(final int titleId, final int descId,
            final int dialogId, final String msgPrefix) {
        // A detached fragment only logs the request with its prefix and shows nothing.
        if(!this.attached) {
            NpLog.error("showReportToSupportDialog failed, fragment detached: error message " + msgPrefix);
            return;
        }

        final String DIALOG_TAG = "NPUIReportToSupportDialogFragment";
        Fragment prev = this.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        // Only one report dialog can exist at a time. If a fragment with this tag is already in
        // the manager, the new request is dropped, even if its text differs.
        if (prev == null) {
            final ReportToSupportDialog dialog =
                    ReportToSupportDialog.newInstance(titleId, descId, msgPrefix);
            dialog.dialogId = dialogId;
            // Setting the target lets the dialog reach this fragment, which implements
            // ReportToSupportListener through onConfirmed.
            dialog.setTargetFragment(this, 0);
            // show commits a fragment transaction, which can throw, for example after state has
            // been saved. The failure is logged and swallowed.
            try {
                dialog.show(getFragmentManager(), DIALOG_TAG);
            } catch (Exception e) {
                NpLog.error("showReportToSupportDialog failed, fragment detached: error message " +
                        msgPrefix + " with exception: " + e);
            }

        }
    }

    final void showReportToSupportDialog(final int titleId, final int descId, final String msgPrefix) {
        this.showReportToSupportDialog(titleId, descId, 0xfff4d4b1, msgPrefix);
    }

    @Override
    public void onConfirmed(final ReportToSupportDialog dgl) {

    }

    /**
     * Acts only on the dialog built by the latest onStart. Before the first onStart it does
     * nothing, and a later onStart replaces the dialog without this listener.
     */
    protected final void setProgressCancelListener(DialogInterface.OnCancelListener l) {
        if(this.progressDialog != null) {
            this.progressDialog.setOnCancelListener(l);
        }

    }

    protected void onDelegateReady(final SupportedDelegate supportedDelegate) {

    }

    protected void onDelegateDetach() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.attached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.attached = false;
    }

    abstract ScreenType getScreen();

    protected final boolean isAttached() {
        return this.attached;
    }

    protected void onShouldClearResources() {}

    public void onScreenOff() {
    }

    public boolean isDismissable() {
        return true;
    }

    interface DelegateProvider extends SupportedDelegate {

        SupportedDelegate getSupportedDelegate(final ScreenType screenType);

    }

    @Override
    public void onStart() {
        super.onStart();

        final FragmentActivity activity = getActivity();

        // All three conditions must hold, and screen type and delegate must also be non-null;
        // otherwise onDelegateReady is skipped for this start.
        if(this.requiresSupportedDelegate() && activity != null && activity instanceof DelegateProvider) {
            ScreenType screenType = this.getScreen();
            if(screenType != null) {
                final SupportedDelegate supportedDelegate = ((DelegateProvider) activity).getSupportedDelegate(screenType);

                if(supportedDelegate != null) {
                    this.onDelegateReady(supportedDelegate);
                }
            }
        }

        // Each start builds a fresh dialog with no title that the user cannot cancel. The window
        // feature is requested here, before any showProgress can display it.
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.progressDialog.setCancelable(false);
    }

    protected boolean requiresSupportedDelegate() {
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Runs on every stop of a fragment that opted in, even when onDelegateReady was skipped at
        // start.
        if(this.requiresSupportedDelegate()) {
            this.onDelegateDetach();
        }

        this.dismissProgress();
    }

    protected final void dismissProgress() {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
        }

    }

    /**
     * Updates the message on a dialog that is already visible instead of showing it again. It does
     * nothing while detached or before the first onStart.
     */
    protected final void showProgress(final String message) {
        if(this.attached && this.progressDialog != null) {
            this.progressDialog.setMessage(message);

            if (!this.progressDialog.isShowing()) {
                this.progressDialog.show();
            }
        }

    }

    abstract void onBackPressed();

    abstract void onDisplayed();

}
