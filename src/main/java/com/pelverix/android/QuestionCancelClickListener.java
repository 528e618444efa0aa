/*
 * Cancel-button handler for QuestionAlertDialogFragment; it only dismisses, without calling the
 * dialog's listener.
 */
package com.pelverix.android;

import android.view.View;

final class QuestionCancelClickListener implements View.OnClickListener
{
   final QuestionAlertDialogFragment dialog;

   QuestionCancelClickListener( QuestionAlertDialogFragment dialog )
   {
      this.dialog = dialog;
   }

   @Override
   public final void onClick( final View v )
   {
      dialog.dismiss();
   }
}
