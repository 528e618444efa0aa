/*
 * Confirm-button handler for ReportToSupportDialog: notifies the dialog's listener, if any, then
 * dismisses without sending a support report.
 */
package com.pelverix.android;

import android.view.View;

final class ReportConfirmClickListener implements View.OnClickListener
{
   final ReportToSupportDialog dialog;

   ReportConfirmClickListener( ReportToSupportDialog dialog )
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
