package com.pelverix.android;

import android.graphics.drawable.Drawable;

final class TrackActionItem extends ListItem
{
   public final String url;
   public final String eventName;

   public TrackActionItem( String label, Drawable icon, String url, String eventName )
   {
      // Every instance gets item id 5. Only url and eventName tell them apart.
      super( 5, label, icon );
      this.url = url;
      this.eventName = eventName;
   }
}
