/*
 * Closes a popup when the user touches outside it; BasePopup installs it as the popup window's
 * touch interceptor. ACTION_OUTSIDE events are consumed, and all others return false so the window
 * handles them normally.
 */
package com.pelverix.android;

import android.view.MotionEvent;
import android.view.View;

/**
 * Popups listener.
 */
final class PopupTouchListener implements View.OnTouchListener {
    
    final BasePopup popup;
    
    PopupTouchListener(final BasePopup popup) {
        this.popup = popup;
    }
    
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            this.popup.popupWindow.dismiss();
            
            // We consumed the touch event
            result = true;
        }
        
        return result;
    }
}
