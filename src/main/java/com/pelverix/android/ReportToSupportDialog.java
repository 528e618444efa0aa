/*
 * Non-cancelable error dialog with a title, a description and two buttons, confirm and report to
 * support. newInstance stores the title and description resource ids and the error message in the
 * arguments, and onCreate reads them back. onCreate also takes its listener from the target
 * fragment when that fragment implements ReportToSupportListener. Both buttons notify the listener
 * before dismissing, and the report button also passes titleText and errorMessage to
 * BundleUtils.reportToSupport.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class ReportToSupportDialog extends BaseDialogFragment
{
   public interface ReportToSupportListener
   {
      /**
       * Invoked when user selects 'Confirm'.
       */
      public void onConfirmed( ReportToSupportDialog dialog );
   }

   ReportToSupportListener listener;
   /**
    * Filled in onCreateView only when a title id is given; otherwise it stays null, and that null
    * is what the report button sends.
    */
   String titleText = null;
   String errorMessage = null;

   private int titleResId;
   private int descriptionResId;

   static ReportToSupportDialog newInstance( int titleResId, int descriptionResId, String errorMessage )
   {
      Bundle args = new Bundle();
      args.putInt( "args_title_text_res_id", titleResId );
      args.putInt( "args_description_res_id", descriptionResId );
      args.putString( "args_error_message", errorMessage );

      ReportToSupportDialog dialog = new ReportToSupportDialog();
      dialog.setArguments( args );

      return dialog;
   }

   @Override
   public final void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      this.setCancelable( false );

      // attach the listener
      final Fragment target = this.getTargetFragment();
      // The listener comes from the target fragment rather than a setter, so it is found again
      // after the dialog is recreated, as long as a target was set.
      if ( target != null && target instanceof ReportToSupportListener )
      {
         this.listener = (ReportToSupportListener) target;
      }

      // Requires creation through newInstance: without arguments getArguments returns null and
      // these reads throw NullPointerException.
      Bundle args = this.getArguments();
      titleResId = args.getInt( "args_title_text_res_id" );
      descriptionResId = args.getInt( "args_description_res_id" );
      errorMessage = args.getString( "args_error_message" );
   }

   @Override
   public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View view = inflater.inflate( R.layout.np__dialog_report_to_support_alert, container, false );

      TextView titleTextView = (TextView) view.findViewById( R.id.np__dialog_question_title );
      TextView descriptionTextView = (TextView) view.findViewById( R.id.np__dialog_question_description );

      Button confirmButton = (Button) view.findViewById( R.id.np__dialog_question_button_confirm );
      Button reportButton = (Button) view.findViewById( R.id.np__dialog_question_button_report_to_support );

      if ( titleResId > 0 )
      {
         titleTextView.setText( titleResId );
         // Resolved to a plain String because the report click listener sends text, not a resource
         // id.
         this.titleText = this.getResources().getString( titleResId );
      }
      else
      {
         titleTextView.setVisibility( View.GONE );
      }

      if ( descriptionResId > 0 )
      {
         descriptionTextView.setText( descriptionResId );
      }
      else
      {
         descriptionTextView.setVisibility( View.GONE );
      }

      confirmButton.setOnClickListener( new ReportConfirmClickListener( this ) );
      reportButton.setOnClickListener( new ReportToSupportClickListener( this ) );

      return view;
   }

   @Override
   public final void onDestroy()
   {
      super.onDestroy();

      this.listener = null;
   }
}
