/*
 * Puts the owner's ranking view on screen as an overlay window. Placement is chosen from the
 * configured display position, which gives a gravity and a pixel offset from the padding
 * dimensions. It is meant to run on the owner's main-thread handler after a view has been bound,
 * and it does nothing once the hide task has cleared the view.
 */
package com.pelverix.android;

import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

final class ShowViewTask implements Runnable {

    final InGameNotifier owner;

    ShowViewTask(final InGameNotifier owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The hide task may have run between posting and running, leaving no view to show.
        if (this.owner.view == null) {
            return;
        }

        // The view is detached first because adding a view that is already attached to the window
        // manager throws.
        if (this.owner.view.getParent() != null) {
            this.owner.windowManager.removeView(this.owner.view);
        }

        // set the view on screen
        final int width = WindowManager.LayoutParams.WRAP_CONTENT;
        final int height = WindowManager.LayoutParams.WRAP_CONTENT;
        final Resources res = this.owner.context.getResources();
        final float paddingX = res.getDimension(R.dimen.np__ranks_display_view_x_layout_padding);
        final float paddingY = res.getDimension(R.dimen.np__ranks_display_view_y_layout_padding);
        final NextpeerSettings.NextpeerRankingDisplayPosition position = Nextpeer.getInstance().getSettings().inGameNotificationPosition;
        int x = 0;
        int y = 0;
        int gravity;
        // The offset is applied only along the edge the view is anchored to. Left and right
        // positions use paddingX, top and bottom use paddingY, and corners use both. With LEFT,
        // for example, x = paddingX and y stays 0.
        switch (position) {

            case RIGHT:
                gravity = Gravity.RIGHT;
                x = (int) paddingX;
                break;

            case LEFT:
                gravity = Gravity.LEFT;
                x = (int) paddingX;
                break;

            case TOP:
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                y = (int) paddingY;
                break;

            case BOTTOM:
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                y = (int) paddingY;
                break;

            case TOP_LEFT:
                gravity = Gravity.TOP | Gravity.LEFT;
                y = (int) paddingY;
                x = (int) paddingX;
                break;

            case BOTTOM_LEFT:
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                y = (int) paddingY;
                x = (int) paddingX;
                break;

            case TOP_RIGHT:
                gravity = Gravity.TOP | Gravity.RIGHT;
                y = (int) paddingY;
                x = (int) paddingX;
                break;

            case BOTTOM_RIGHT:
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                y = (int) paddingY;
                x = (int) paddingX;
                break;

            default:
                // An unlisted position is shown at the top centre with no padding offset.
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        // Toast-type window that takes neither focus nor touches, so input goes to the activity
        // underneath while the overlay is visible.
        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.gravity = gravity;

        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }

        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }
        this.owner.windowManager.addView(this.owner.view, layoutParams);
    }

}
