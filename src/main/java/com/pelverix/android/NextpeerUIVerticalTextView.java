/*
 * Draws a TextView turned a quarter turn. onMeasure measures with the width and height specs
 * swapped, and onDraw rotates the canvas before drawing the text layout, so the text runs along
 * the view's height.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public final class NextpeerUIVerticalTextView extends TextView {
    final boolean rotateClockwise;

    public NextpeerUIVerticalTextView(final Context context, final AttributeSet attrs){
        super(context, attrs);
        final int gravity = getGravity();

        // Bottom vertical gravity selects the counter-clockwise rotation and is replaced by top
        // gravity, keeping the horizontal bits.
        if(Gravity.isVertical(gravity) && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            setGravity((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.TOP);
            rotateClockwise = false;
        } else {
            rotateClockwise = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint textPaint = this.getPaint();
        textPaint.setColor(this.getCurrentTextColor());
        textPaint.drawableState = this.getDrawableState();

        canvas.save();

        if (rotateClockwise)
        {
            // A 90 degree rotation alone would put the text at negative x; translating by the
            // width first maps layout point (x, y) to (width - y, x).
            canvas.translate(this.getWidth(), 0);
            canvas.rotate(90);
        }
        else
        {
            // Translating down by the height first maps layout point (x, y) to (y, height - x), so
            // the text reads from the bottom up.
            canvas.translate(0, this.getHeight());
            canvas.rotate(-90);
        }

        canvas.translate(this.getCompoundPaddingLeft(), this.getExtendedPaddingTop());
        this.getLayout().draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped and then swapping the result fits the text to the
        // turned view. For example, a 150x30 text result becomes a 30x150 view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }
}
