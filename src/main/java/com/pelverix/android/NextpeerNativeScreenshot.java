/*
 * Stand-in: takes the place of the native screenshot capture library, which can't be had.
 * A plain Java class that reads the frame the game has just drawn with GLES20.glReadPixels on the
 * GL thread (doPostDraw) and turns it into a Bitmap on a background thread (doCopyBuffer).
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class NextpeerNativeScreenshot {

    private static final NextpeerNativeScreenshot instance = new NextpeerNativeScreenshot();

    private int width;
    private int height;
    private ByteBuffer buffer;
    private NPNativeScreenshotCallback callback;

    static NextpeerNativeScreenshot getInstance() {
        return instance;
    }

    /**
     * Called on the GL thread once the capture is set up.
     */
    final synchronized void initRenderOffscreen(Context context, int width, int height, NPNativeScreenshotCallback callback) {
        this.width = width;
        this.height = height;
        this.callback = callback;
        buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        callback.initializationCompleted();
    }

    /**
     * Called on the GL thread before the game draws its frame; the frame is read after it.
     */
    final void doPreDraw() {
    }

    /**
     * Called on the GL thread after the game has drawn its frame: reads the frame's pixels.
     */
    final synchronized void doPostDraw() {
        if (buffer == null) {
            return;
        }
        try {
            buffer.rewind();
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        } catch (RuntimeException e) {
            buffer = null;
            callback.nativeCrashed();
        }
    }

    /**
     * Builds the bitmap from the pixels read by {@link #doPostDraw()} (GL rows go bottom up).
     */
    final synchronized void doCopyBuffer() {
        if (buffer == null || callback == null) {
            return;
        }
        int[] pixels = new int[width * height];
        buffer.rewind();
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width;
            for (int x = 0; x < width; x++) {
                int r = buffer.get() & 0xff;
                int g = buffer.get() & 0xff;
                int b = buffer.get() & 0xff;
                int a = buffer.get() & 0xff;
                pixels[row + x] = (a << 24) | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        callback.screenshotProccessCompleted(bmp);
    }

    interface NPNativeScreenshotCallback {
        void initializationCompleted();

        void nativeCrashed();

        void screenshotProccessCompleted(Bitmap bmp);
    }
}
