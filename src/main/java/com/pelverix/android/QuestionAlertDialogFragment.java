/*
 * Non-cancelable question dialog whose texts come from resource ids. newInstance stores the ids in
 * the arguments, and onCreate reads them back. onCreateView hides the title or description whose
 * id is 0 or less and keeps the layout's button text when a button id is missing. Confirm calls
 * the QuestionDialogListener, if one is set, and both buttons dismiss. The listener is not stored
 * in the arguments, so a recreated dialog has none until setListener is called again, and
 * onDestroy drops it.
 */
package com.pelverix.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public final class QuestionAlertDialogFragment extends BaseDialogFragment
{
   public interface QuestionDialogListener
   {
      /**
       * Invoked when user selects 'Confirm'.
       */
      public void onConfirmed( QuestionAlertDialogFragment dialog );
   }


   QuestionDialogListener listener;

   private int titleResId;
   private int descriptionResId;
   private int confirmButtonResId;
   private int cancelButtonResId;

   /**
    * Keeping the ids in the arguments lets them survive when the system recreates the fragment.
    */
   static QuestionAlertDialogFragment newInstance( int titleResId, int descriptionResId, int confirmButtonResId, int cancelButtonResId )
   {
      Bundle args = new Bundle();
      args.putInt( "args_title_text_res_id", titleResId );
      args.putInt( "args_description_res_id", descriptionResId );
      args.putInt( "args_confirm_button_res_id", confirmButtonResId );
      args.putInt( "args_cancel_button_res_id", cancelButtonResId );

      QuestionAlertDialogFragment dialog = new QuestionAlertDialogFragment();
      dialog.setArguments( args );

      return dialog;
   }

   public final void setListener( QuestionDialogListener listener )
   {
      this.listener = listener;
   }

   @Override
   public final void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      
      // Back presses and outside touches do not dismiss it; only the two buttons do.
      this.setCancelable( false );

      // Requires creation through newInstance: without arguments getArguments returns null and the
      // reads below throw NullPointerException.
      Bundle args = this.getArguments();
      titleResId = args.getInt( "args_title_text_res_id" );
      descriptionResId = args.getInt( "args_description_res_id" );
      confirmButtonResId = args.getInt( "args_confirm_button_res_id" );
      cancelButtonResId = args.getInt( "args_cancel_button_res_id" );
   }

   @Override
   public final View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
   {
      View view = inflater.inflate( R.layout.np__dialog_question_alert, container, false );

      TextView titleTextView = (TextView) view.findViewById( R.id.np__dialog_question_title );
      TextView descriptionTextView = (TextView) view.findViewById( R.id.np__dialog_question_description );
      Button confirmButton = (Button) view.findViewById( R.id.np__dialog_question_button_positive );
      Button negativeButton = (Button) view.findViewById( R.id.np__dialog_question_button_negative );
      if ( titleResId > 0 )
      {
         titleTextView.setText( titleResId );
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

      // With no id, the button keeps the text set in the layout.
      if ( confirmButtonResId > 0 )
      {
         confirmButton.setText( confirmButtonResId );
      }
      confirmButton.setOnClickListener( new QuestionConfirmClickListener( this ) );

      if ( cancelButtonResId > 0 )
      {
         negativeButton.setText( cancelButtonResId );
      }
      negativeButton.setOnClickListener( new QuestionCancelClickListener( this ) );

      return view;
   }

   @Override
   public final void onDestroy()
   {
      super.onDestroy();
      // Dropping the reference stops the dialog from holding its listener after destruction.
      this.listener = null;
   }
}
