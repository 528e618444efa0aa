package com.pelverix.android;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * The base class for all popups.
 */
class BasePopup {

    protected PopupWindow popupWindow;
    protected Context context;
    protected WindowManager windowManager;
    protected View contentView;
    protected Drawable background = null;
    
    /**
     * A base constructor which sets the context.
     * @param context The current context.
     */
    public BasePopup(final Context context) {
        this.context = context;
        
        this.popupWindow = new PopupWindow(context);
        // Lets PopupTouchListener dismiss the popup on outside touches.
        this.popupWindow.setTouchInterceptor(new PopupTouchListener(this));

        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
    }
    
    /**
     * Prepares the popup window with the content view before it is shown.
     */
    protected final void show() {
        
        // setContentView must be called before show, otherwise this throws IllegalStateException.
        if (this.contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        if (this.background == null) {
            // PopupWindow needs a non-null background to handle outside touches and back presses
            // on older Android versions, so an empty BitmapDrawable is used when none was set.
            this.popupWindow.setBackgroundDrawable(new BitmapDrawable(this.context.getResources()));
        } else {
            this.popupWindow.setBackgroundDrawable(this.background);
        }
        this.popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setFocusable(true);
        // Outside touchable is what delivers ACTION_OUTSIDE to the touch interceptor.
        this.popupWindow.setOutsideTouchable(true);

        this.popupWindow.setContentView(this.contentView);
    }
    
    /**
     * Dismiss hook for subclasses.
     */
    protected void onDismiss() {
        // Empty - by design
    }

    /**
     * Sets the content view. Essentially the actual content of the popup window.
     * @param root The root content {@link View}.
     */
    public final void setContentView(final View root) {
        this.contentView = root;
        this.popupWindow.setContentView(root);
    }

    /**
     * Close the popup window.
     */
    public final void dismiss() {
        popupWindow.dismiss();
    }
}
