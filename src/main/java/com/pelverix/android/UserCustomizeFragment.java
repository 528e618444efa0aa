package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.android.WebDialog.CustomizeDialogBuilder.LoginResult;
import com.pelverix.android.WebDialog.CustomizeDialogBuilder.SignInMode;
import com.pelverix.android.WebDialog.CustomizeDialogBuilder.SocialNetworkType;

/**
 * UserCustomizeFragment - shows the user customization web dialog and handles its
 * social sign in and login requests.
 */
public final class UserCustomizeFragment extends SessionFragment implements WebDialog.CustomizeDialogBuilder.CustomizeFlowListener, ProfileUpdater.ProfileFetchListener {

    /**
     * Callbacks the hosting delegate must implement. requiresSupportedDelegate returns true, so
     * this fragment expects one to be attached.
     */
    interface UserCustomizeListener extends SupportedDelegate {
        void onCustomizeCompleted();

        void onCustomizeDismissed();
    }

    /**
     * Null while no delegate is attached. Callers check it before each call.
     */
    UserCustomizeListener listener = null;
    /**
     * Read once in onCreate from the arguments. CustomizeDialogListener writes it to
     * LocalUserPrefs when the dialog reports onPageLoaded.
     */
    ConnectionStage displayLevel = ConnectionStage.NONE;
    private ProfileUpdater loginTask = null;
    /**
     * True from onLogin until onSuccess or resetState. onBackPressed uses it to send a CANCELLED
     * login result to the page.
     */
    private boolean loginPending = false;
    /**
     * True while the social sign in progress is showing. Each session callback clears it.
     */
    private boolean customizeLoading = false;
    private WebDialog.CustomizeDialogBuilder customizeBuilder;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so customizeBuilder survives and
        // onStart does not build a second dialog.
        setRetainInstance(true);

        displayLevel = TransientStore.getUserCustomizeScreenLocation(getArguments());
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host adds the view itself.
        final View view = layoutInflater.inflate(R.layout.np__fragment, viewGroup, false);
        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        getActivity().setTitle("");

        // The builder and its dialog are created only on the first start of this instance; a later
        // start in the same activity shows again the dialog that onStop dismissed.
        if (null == customizeBuilder) {
            customizeBuilder = new WebDialog.CustomizeDialogBuilder(getActivity(), this);
            customizeBuilder.setListener(new CustomizeDialogListener(this));
            final boolean isSsoEnabled = FacebookSupport.isSsoAvailable();
            // The page receives the mode as the "sc" query value: 2 for FACEBOOK_SSO, 0 for NONE.
            customizeBuilder.setSignInMode(isSsoEnabled ? WebDialog.CustomizeDialogBuilder.SignInMode.FACEBOOK_SSO : SignInMode.NONE);
            // Sent to the page as "cdl", taken from ConnectionStage.getValue().
            customizeBuilder.setCustomizeLevel(LocalUserPrefs.getLastUserStateCode());

            // Showing is asynchronous. customizeBuilder.dialog is only set after the advertising
            // id fetch calls back.
            customizeBuilder.show(new WebDialogShowListener(this));
        } else if (null != customizeBuilder.dialog && customizeBuilder.context == getActivity()) {
            customizeBuilder.dialog.show();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        // The dialog is null until the show callback has built it.
        if (null != customizeBuilder.dialog) {
            customizeBuilder.dialog.dismiss();
        }
    }

    @Override
    protected final void onDelegateReady(final SupportedDelegate delegate) {
        listener = (UserCustomizeListener) delegate;
    }

    @Override
    protected final void onDelegateDetach() {
        listener = null;
    }

    @Override
    protected final boolean requiresSupportedDelegate() {
        return true;
    }

    @Override
    protected final void onLoginStarted() {
        // Show loading indicator
        customizeLoading = true;
        // The progress stays up until onBackPressed, onLoginSucceeded or onLoginFailed
        // dismisses it.
        showProgress(getActivity().getString(R.string.np__loading_indicator_title));
    }

    //==============================================================================================
    // State Helpers
    //==============================================================================================
    @Override
    final void onBackPressed() {
        AnalyticsManager.dispatch("NPA_USER_CUSTOMIZE_CANCELLED");
        // Replies to the page only if a social sign in or a login is still waiting for an answer.
        if (customizeLoading) {
            customizeLoading = false;
            dismissProgress();
            customizeBuilder.sendSocialSignInResult(SocialNetworkType.SignInToSocialNetworkTypeFacebook, LoginResult.CANCELLED);
        }

        if (loginPending) {
            resetState();
            // resetState runs first, so the fetch is disposed and the session logged out before
            // the page hears CANCELLED.
            customizeBuilder.sendLoginResult(LoginResult.CANCELLED);
        }
    }

    @Override
    protected final void onLoginSucceeded() {
        dismissProgress();
        customizeLoading = false;
        customizeBuilder.sendSocialSignInResult(SocialNetworkType.SignInToSocialNetworkTypeFacebook, LoginResult.SUCCESSFUL);
    }

    @Override
    public final void onDashboardLaunch(final WebDialog.CustomizeDialogBuilder sender) {
        // Finish the dialog
        sender.dialog.dismiss();

        // The user chose to launch the dashboard
        if (null != listener) {
            listener.onCustomizeDismissed();
        }
    }

    @Override
    public final void onSocialSignIn(final WebDialog.CustomizeDialogBuilder sender, final WebDialog.CustomizeDialogBuilder.SocialNetworkType networkType) {
        // Only Facebook is handled. Any other type, including Unknown from an unrecognised value,
        // is answered with FAILED at once.
        if (networkType == SocialNetworkType.SignInToSocialNetworkTypeFacebook) {
            // The result arrives later through the session callbacks, which send socialSignIn back
            // to the page.
            super.attachSession();
        } else {
            NpLog.debug("NPUIUserCustomizeFragment - onSocialSignIn social network does not supported " + networkType.getValue());

            // Unsupported network, report the failure
            sender.sendSocialSignInResult(networkType, LoginResult.FAILED);
        }
    }

    @Override
    public final void onLogin(final String userId, final String accessToken) {
        // Start the login with the given credentials
        loginPending = true;
        loginTask = new ProfileUpdater();
        // The listener is set before registering, so onSuccess and onError come back to this
        // fragment.
        loginTask.setListener(this);
        loginTask.registerWithCredentials(userId, accessToken);
    }

    @Override
    public final void onSuccess() {
        // The pending flag is cleared before replying, so a later onBackPressed does not also
        // send CANCELLED.
        loginPending = false;
        loginTask = null;
        dismissProgress();

        customizeBuilder.sendLoginResult(LoginResult.SUCCESSFUL);
    }

    @Override
    public final void onFailure(final ApiCallback.ErrorType errorType) {
        // Disposes the fetch and logs out the session before the page hears FAILED.
        resetState();

        customizeBuilder.sendLoginResult(LoginResult.FAILED);
    }

    @Override
    protected final void onLoginFailed(final boolean wasFacebookLoginCancelled) {
        dismissProgress();
        customizeLoading = false;

        // A cancelled Facebook login is reported as CANCELLED. Any other session change reaching
        // here is reported as FAILED.
        final WebDialog.CustomizeDialogBuilder.LoginResult result = wasFacebookLoginCancelled ? LoginResult.CANCELLED : LoginResult.FAILED;
        customizeBuilder.sendSocialSignInResult(SocialNetworkType.SignInToSocialNetworkTypeFacebook, result);
    }

    /**
     * Shared teardown for a failed or cancelled login. It drops the pending flag, disposes any
     * running fetch, logs out the session and hides progress. With no fetch running, only the
     * dispose is skipped.
     */
    private void resetState() {
        loginPending = false;
        if (null != loginTask) {
            loginTask.dispose();
            loginTask = null;
        }

        AccountManager.getInstance().logout();
        dismissProgress();
    }

    @Override
    final ScreenType getScreen() {
        return ScreenType.UserCustomize;
    }

    @Override
    final void onDisplayed() {
        AnalyticsManager.dispatch("NPA_USER_CUSTOMIZE_DISPLAY");
    }
}
