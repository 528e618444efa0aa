package com.pelverix.android;

import android.graphics.drawable.Drawable;

final class TrackActionItem extends ListItem
{
   public final String key;
   public final String value;

   public TrackActionItem( String label, Drawable icon, String key, String value )
   {
      // Every instance gets item id 5. Only key and value tell them apart.
      super( 5, label, icon );
      this.key = key;
      this.value = value;
   }
}
