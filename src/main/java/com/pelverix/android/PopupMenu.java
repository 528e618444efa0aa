/*
 * Builds a vertical popup menu from ListItems. addItem inflates one row per item into
 * tracksContainer and gives it an ActionItemClickListener carrying the row's position and item id.
 * show measures the content and picks an x that keeps the menu on screen. It places the menu above
 * or below the anchor, whichever side has more room, shrinks the scroller when the content does
 * not fit, and shows the window. A click goes from the row listener to the ActionSelectListener;
 * actionSelected is reset by show, set by a click that closes the menu, and read by onDismiss.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical popup list of ListItems placed beside an anchor view. When the screen lacks room, its
 * scroller is shrunk so the list scrolls.
 */
final class PopupMenu extends BasePopup implements PopupWindow.OnDismissListener
{
   /**
    * Reset to false on each show; ActionItemClickListener sets it just before it dismisses.
    */
   boolean actionSelected;
   private List<ListItem> items;
   private View rootView;
   private int trackPosition;
   private int arrowPosition;

   private ViewGroup tracksContainer;
   private ScrollView scroller;

   private LayoutInflater inflater;

   ActionSelectListener listener;
   private ActionPopupDismissListener dismissListener;

   /**
    * Starts at 0 and rises with items.size(), so the position handed to a row's click listener is
    * also that item's index for getItem.
    */
   private int itemPosition;

   /**
    * Measured once, on the first show with the value 0, and reused afterwards, so items added
    * later do not change it.
    */
   private int itemWidth;

   public PopupMenu( Context context )
   {
      super( context );

      this.items = new ArrayList<ListItem>();
      this.itemWidth = 0;

      this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
      // Inflated with no parent, so the root gets no layout params of its own; WRAP_CONTENT params
      // are set explicitly before setContentView.
      this.rootView = inflater.inflate( R.layout.np__popup_vertical, null );
      this.tracksContainer = (ViewGroup) rootView.findViewById( R.id.np__popup_vertical_tracks );
      this.scroller = (ScrollView) rootView.findViewById( R.id.np__popup_vertical_scroller );

      ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
      rootView.setLayoutParams( lp );
      setContentView( rootView );

      // No other line here sets arrowPosition, so show always takes case 5 of its switch.
      this.arrowPosition = 5;
      this.itemPosition = 0;
   }

   /**
    * Throws IndexOutOfBoundsException for an index outside 0 to size minus 1.
    */
   public ListItem getItem( int index )
   {
      return items.get( index );
   }

   public void addItem( ListItem item )
   {
      items.add( item );
      String title = item.getTitle();
      Drawable icon = item.getIcon();

      View container = inflater.inflate( R.layout.np__action_item_vertical, null );

      // Set icon within the layout.
      ImageView img = (ImageView) container.findViewById( R.id.iv_icon );
      TextView text = (TextView) container.findViewById( R.id.tv_title );
      if ( icon != null )
      {
         img.setImageDrawable( icon );
      }
      else
      {
         img.setVisibility( View.GONE );
      }

      // Set title within the layout.
      if ( title != null )
      {
         text.setText( title );
      }
      else
      {
         text.setVisibility( View.GONE );
      }

      // Set listener
      final int pos = itemPosition;
      final int actionId = item.getItemId();

      container.setOnClickListener( new ActionItemClickListener( this, pos, actionId ) );

      container.setFocusable( true );
      container.setClickable( true );

      // Copies the container's params and adds 10 px margins above and below each row.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( tracksContainer.getLayoutParams() );
      lp.setMargins( 0, 10, 0, 10 );
      // trackPosition counts the rows this menu has added, so each new row goes after the previous
      // one.
      tracksContainer.addView( container, trackPosition, lp );

      itemPosition++;
      trackPosition++;
   }

   public void setListener( ActionSelectListener listener )
   {
      this.listener = listener;
   }

   public void addItems( List<ListItem> items )
   {
      for ( ListItem item : items )
      {
         this.addItem( item );
      }
   }

   @SuppressLint("NewApi")
   public void show( View anchor )
   {
      super.show();
      
      this.actionSelected = false;

      int xPos, yPos;
      boolean onTop;

      int[] location = new int[2];

      anchor.getLocationOnScreen( location );

      Rect anchorRect = new Rect( location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight() );

      // Getting the height of the container view
      rootView.measure( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

      int rootHeight = rootView.getMeasuredHeight();
      if ( itemWidth == 0 )
      {
         this.itemWidth = rootView.getMeasuredWidth();
      }

      Display display = windowManager.getDefaultDisplay();
      int screenWidth;
      int screenHeight;

      // Display.getSize exists from API level 13; older levels read the deprecated getWidth and
      // getHeight.
      if ( SdkConstants.apiLevel >= 13 )
      {
         Point size = new Point();
         display.getSize( size );

         screenWidth = size.x;
         screenHeight = size.y;
      }
      else
      {
         screenWidth = display.getWidth();
         screenHeight = display.getHeight();
      }

      // Example: screen 1080, itemWidth 400, anchor left 800 and width 100. Since 1200 > 1080, x =
      // 800 − 300 = 500, so the menu's right edge meets the anchor's right edge; a negative result
      // is clamped to 0.
      if ( ( anchorRect.left + this.itemWidth ) > screenWidth )
      {
         xPos = anchorRect.left - ( this.itemWidth - anchor.getWidth() );
         xPos = ( xPos < 0 ) ? 0 : xPos;
      }
      else
      {
         // A wider anchor centres the menu under it; otherwise the menu starts at the anchor's
         // left edge.
         if ( anchor.getWidth() > this.itemWidth )
         {
            xPos = anchorRect.centerX() - ( this.itemWidth / 2 );
         }
         else
         {
            xPos = anchorRect.left;
         }
      }

      // Show above the anchor when there is more room on top than below.
      int dyTop = anchorRect.top;
      int dyBottom = screenHeight - anchorRect.bottom;

      // On a tie the menu goes below.
      onTop = ( dyTop > dyBottom ) ? true : false;

      int margin = 5;
      if ( onTop )
      {
         // Too tall for the space above: the menu is placed 15 px from the top and the scroller
         // height becomes dyTop minus the anchor height, e.g. top 300 and anchor 100 give 200.
         if ( rootHeight > dyTop )
         {
            yPos = margin * 3;
            ViewGroup.LayoutParams l = scroller.getLayoutParams();
            l.height = dyTop - anchor.getHeight();
         }
         else
         {
            yPos = anchorRect.top - rootHeight;
         }
      }
      else
      {
         // Below, the menu starts at the anchor's bottom edge and the scroller is cut to dyBottom
         // when the content is taller.
         yPos = anchorRect.bottom;

         if ( rootHeight > dyBottom )
         {
            ViewGroup.LayoutParams l = scroller.getLayoutParams();
            l.height = dyBottom;
         }
      }

      // Pick the animation for the configured position.
      switch ( arrowPosition )
      {
      case 1:
         popupWindow.setAnimationStyle( ( onTop ) ? R.style.NP___QuickActionPopup_PopUpMenu_Left : R.style.NP___QuickActionPopup_PopDownMenu_Left );
         break;

      case 2:
         popupWindow.setAnimationStyle( ( onTop ) ? R.style.NP___QuickActionPopup_PopUpMenu_Right : R.style.NP___QuickActionPopup_PopDownMenu_Right );
         break;

      case 3:
         popupWindow.setAnimationStyle( ( onTop ) ? R.style.NP___QuickActionPopup_PopUpMenu_Center : R.style.NP___QuickActionPopup_PopDownMenu_Center );
         break;

      case 4:
         popupWindow.setAnimationStyle( ( onTop ) ? R.style.NP___QuickActionPopup_PopUpMenu_Reflect : R.style.NP___QuickActionPopup_PopDownMenu_Reflect );
         break;

      case 5:
         popupWindow.setAnimationStyle( ( onTop ) ? R.style.NP___QuickActionPopup_PopUpMenu_Right : R.style.NP___QuickActionPopup_PopDownMenu_Right );
         break;
      }

      // With NO_GRAVITY, xPos and yPos are offsets from the window's top-left.
      popupWindow.showAtLocation( anchor, Gravity.NO_GRAVITY, xPos, yPos );
   }

   public interface ActionPopupDismissListener
   {
   }

   /**
    * pos is the row's index in the menu; actionId is that ListItem's id.
    */
   public interface ActionSelectListener
   {
      abstract void onMenuItemSelected( int pos, int actionId );
   }

   @Override
   public final void onDismiss()
   {
      if ( !actionSelected && dismissListener != null )
      {
         // The dismiss listener has no callback.
      }
   }
}
