/*
 * Shows a match-not-found screen whose content is a support-report dialog, raised each time the
 * fragment resumes. Confirming that dialog tells the attached host, through
 * onMatchNotFoundConfirmed, to move on. The host arrives through onDelegateReady and is cleared in
 * onDelegateDetach, so a confirmation after detach is only logged to analytics. Display, back and
 * confirm actions each dispatch their own analytics event.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Match not found screen. 
 */
public final class MatchNotFoundFragment extends BaseFragment {
    
    /**
     * Match not found confirmed.
     */
    interface MatchNotFoundHost extends SupportedDelegate {
        
        /**
         * Match not found confirmed callback.
         */
        public void onMatchNotFoundConfirmed();
    }
    
    /**
     * Null until the delegate is ready and again after detach.
     */
    private MatchNotFoundHost listener = null;
    
    @Override
    protected final void onDelegateReady(final SupportedDelegate delegate) {
        // The cast assumes the delegate implements MatchNotFoundHost; any other delegate type
        // throws ClassCastException here.
        this.listener = (MatchNotFoundHost) delegate;
    }
    
    @Override
    public final void onConfirmed(final ReportToSupportDialog dialog) {
        AnalyticsManager.dispatch("NPA_MATCH_NOT_FOUND_TAPPED_CONFIRM");
        if (this.listener != null) {
            this.listener.onMatchNotFoundConfirmed();
        }
    }
    
    
    @Override
    final ScreenType getScreen() {
        return ScreenType.MatchNotFound;
    }
    
    @Override
    final void onDisplayed() {
        AnalyticsManager.dispatch("NPA_MATCH_NOT_FOUND_DISPLAY");
    }
    
    @Override
    final void onBackPressed() {
        AnalyticsManager.dispatch("NPA_MATCH_NOT_FOUND_CANCELLED");
    }
    
    @Override
    protected final boolean requiresSupportedDelegate() {
        // This fragment requires to be attached to a matchmaking host
        return true;
    }
    
    @Override
    protected final void onDelegateDetach() {
        this.listener = null;
    }
    
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.np__fragment, container, false);
    }
    
    @Override
    public final void onResume() {
        super.onResume();

        // Runs on every resume, so returning to the screen shows the dialog again.
        showReportToSupportDialog(R.string.np__match_not_found_dialog_text);
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        
        getActivity().setTitle(R.string.np__match_not_found_title);
    }
}
