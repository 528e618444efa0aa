/*
 * Click handler for one PopupMenu row; it reports the row's position and action id to the menu's
 * listener and may then close the menu.
 */
package com.pelverix.android;

import android.view.View;

final class ActionItemClickListener implements View.OnClickListener
{
   final PopupMenu popup;
   private final int position;
   private final int actionId;

   ActionItemClickListener( final PopupMenu popup, final int position, final int actionId )
   {
      this.popup = popup;
      this.position = position;
      this.actionId = actionId;
   }

   @Override
   public final void onClick( final View v )
   {
      if ( popup.listener != null )
         popup.listener.onMenuItemSelected( position, actionId );

      // Checked rows leave the menu open; actionSelected is set before dismiss.
      if ( !popup.getItem( position ).isChecked() )
      {
         popup.actionSelected = true;
         popup.dismiss();
      }
   }
}
