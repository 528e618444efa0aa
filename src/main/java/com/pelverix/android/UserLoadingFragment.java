/*
 * Shows a loading screen while the user's profile is fetched and reports the outcome to its
 * delegate. onCreate checks the INTERNET permission and creates a ProfileUpdater only when it is
 * granted. onResume attaches this fragment as the listener and starts a fetch, and onPause
 * detaches and disposes the task. onSuccess tells the delegate the profile loaded. onFailure shows
 * an error dialog whose confirmation asks the delegate to retry.
 */
package com.pelverix.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Show loading indication while the user's profile being loaded.
 */
public final class UserLoadingFragment extends LoadingIndicatorFragment implements ProfileUpdater.ProfileFetchListener {
    //==============================================================================================
    // Members
    //==============================================================================================
    private ProfileUpdater loginTask = null;
    /**
     * Set by onDelegateReady and cleared by onDelegateDetach, so every use checks it for null.
     */
    UserLoadingListener listener = null;

    public interface UserLoadingListener extends SupportedDelegate {
        void onProfileLoaded();

        void onProfileRetry();
    }

    @Override
    protected final boolean requiresSupportedDelegate() {
        return true;
    }

    @Override
    protected final void onDelegateDetach() {
        listener = null;
    }

    @Override
    protected final void onDelegateReady(final SupportedDelegate delegate) {
        // The host delegate must implement UserLoadingListener, or this cast fails.
        listener = (UserLoadingListener) delegate;
    }

    @Override
    final ScreenType getScreen() {
        return ScreenType.UserLogin;
    }

    //==============================================================================================
    // Callbacks
    //==============================================================================================
    @Override
    public final void onConfirmed(@SuppressWarnings("unused") final ReportToSupportDialog dialog) {
        // Confirming the report-to-support dialog is treated as a request to try again.
        if (listener != null) {
            listener.onProfileRetry();
        }
    }

    //==============================================================================================
    // Fragment Callbacks
    //==============================================================================================
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Validate the internet permission, and show dialog if no such permission have been set.
        final Context context = Nextpeer.getInstance().getContext();
        // Without INTERNET permission no fetch is attempted. loginTask stays null, so onResume
        // skips fetchProfile and only the report dialog appears.
        if (context.getPackageManager().checkPermission(Manifest.permission.INTERNET, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            loginTask = null;

            // No permission for internet.
            showReportToSupportDialog(R.string.np__error_message_no_internet_permission_title,R.string.np__error_message_no_internet_permission_description);
        } else if (null == loginTask) {
            // Created only when none exists. The same task object is disposed in onPause and asked
            // to fetch again in onResume.
            loginTask = new ProfileUpdater();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(layoutInflater, container, savedInstanceState);
    }

    @Override
    public final void onPause() {
        if (loginTask != null) {
            // The listener is cleared before dispose, so the paused fragment is no longer
            // registered for results.
            loginTask.setListener(null);
            loginTask.dispose();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (loginTask != null) {
            // The listener is registered before fetchProfile so that the result can reach
            // onSuccess or onFailure.
            loginTask.setListener(this);
            loginTask.fetchProfile();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        getActivity().setTitle(R.string.np__user_profile_fetching_title);
    }

    //==============================================================================================
    // State Helpers
    //==============================================================================================
    @Override
    public final void onSuccess() {
        if (listener != null) {
            listener.onProfileLoaded();
        }
    }

    @Override
    public final void onFailure(final ApiCallback.ErrorType errorType) {
        // A mismatched bundle identifier gets its own alert, whose confirm button goes through
        // RetryListener to onProfileRetry. Every other error shows the report dialog, whose
        // confirmation reaches onConfirmed and also asks for a retry.
        if (errorType == ApiCallback.ErrorType.MismatchedBundleIdentifier) {
            final ConfirmAlertDialogFragment fragment = ConfirmAlertDialogFragment.newInstance(R.drawable.np__ic_dialog_error, 0, R.string.np__error_message_package_identifier);
            fragment.setListener(new RetryListener(this));
            fragment.show(getFragmentManager(), "NPUIAlertDialogFragment");
        } else {
            // Report to the support about the problem
            showReportToSupportDialog(R.string.np__error_message_failed_to_fetch_user_details_title, R.string.np__error_message_failed_to_fetch_user_details_description);
        }
    }

    @Override
    final void onBackPressed() {
        // Back only records the cancellation for analytics; the fetch is not stopped here.
        AnalyticsManager.dispatch("NPA_USER_LOADING_CANCELLED");
    }

    @Override
    final void onDisplayed() {
        AnalyticsManager.dispatch("NPA_USER_LOADING_DISPLAY");
    }
}
