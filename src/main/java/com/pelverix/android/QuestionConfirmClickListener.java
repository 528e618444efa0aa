/*
 * Confirm-button handler for QuestionAlertDialogFragment: calls the dialog's listener, if set,
 * then dismisses, so the callback runs before the dialog closes.
 */
package com.pelverix.android;

import android.view.View;

final class QuestionConfirmClickListener implements View.OnClickListener
{
   final QuestionAlertDialogFragment dialog;

   QuestionConfirmClickListener( QuestionAlertDialogFragment dialog )
   {
      this.dialog = dialog;
   }

   @Override
   public final void onClick( final View v )
   {
      if ( dialog.listener != null )
      {
         dialog.listener.onConfirmed( dialog );
      }

      dialog.dismiss();
   }
}
