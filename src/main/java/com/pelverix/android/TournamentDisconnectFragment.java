/*
 * Disconnect screen whose view is a bare layout; each onResume asks for the report-to-support
 * dialog with the disconnect title and text. onConfirmed, the report dialog's confirm callback,
 * logs an analytics event and calls the delegate's onDisconnectConfirmed when a delegate is
 * attached. onDelegateReady sets the delegate and onDelegateDetach clears it. The remaining
 * overrides report the screen type and analytics events for display and back.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TournamentDisconnectFragment extends BaseFragment
{
   private TournamentDisconnectListener listener = null;

   interface TournamentDisconnectListener extends SupportedDelegate
   {
      void onDisconnectConfirmed();
   }

   @Override
   protected final void onDelegateReady( SupportedDelegate delegate )
   {
      // Throws ClassCastException if the delegate does not implement TournamentDisconnectListener.
      this.listener = (TournamentDisconnectListener) delegate;
   }

   @Override
   protected final boolean requiresSupportedDelegate()
   {
      return true;
   }

   @Override
   protected final void onDelegateDetach()
   {
      this.listener = null;
   }

   @Override
   public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View view = inflater.inflate( R.layout.np__fragment, container, false );

      return view;
   }

   @Override
   public final void onResume()
   {
      super.onResume();

      // Runs on every resume, so the dialog is requested again each time the fragment comes back
      // to the foreground.
      showReportToSupportDialog( R.string.np__tournament_disconnect_title, R.string.np__tournament_disconnect_dialog_text );
   }

   @Override
   public final void onStart()
   {
      super.onStart();

      getActivity().setTitle( R.string.np__tournament_disconnect_title );
   }

   @Override
   public void onConfirmed( ReportToSupportDialog dialog )
   {
      AnalyticsManager.dispatch( "NPA_TOURNAMENT_DISCONNECT_TAPPED_CONFIRM" );

      // No delegate means the tap is only logged.
      if ( listener != null )
      {
         listener.onDisconnectConfirmed();
      }
   }

   @Override
   final ScreenType getScreen()
   {
      return ScreenType.TournamentDisconnect;
   }

   @Override
   final void onDisplayed()
   {
      AnalyticsManager.dispatch( "NPA_TOURNAMENT_DISCONNECT_DISPLAY" );
   }

   @Override
   final void onBackPressed()
   {
      AnalyticsManager.dispatch( "NPA_TOURNAMENT_DISCONNECT_CANCELLED" );
   }
}
