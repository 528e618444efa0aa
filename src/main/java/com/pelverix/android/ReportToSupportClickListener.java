/*
 * Report-button handler for ReportToSupportDialog: notifies the listener, if any, sends the
 * dialog's title text and error message to support through BundleUtils, then dismisses.
 */
package com.pelverix.android;

import android.view.View;

final class ReportToSupportClickListener implements View.OnClickListener
{
   final ReportToSupportDialog dialog;

   ReportToSupportClickListener( ReportToSupportDialog dialog )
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

      BundleUtils.reportToSupport( Nextpeer.getInstance().getContext(), dialog.titleText, dialog.errorMessage );

      dialog.dismiss();
   }
}
