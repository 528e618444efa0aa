/*
 * Runnable that start queues onto the GL thread to begin the native offscreen renderer for one
 * capture instance.
 */
package com.pelverix.android;

/**
 * Initializes the offscreen rendering.
 */
final class OffscreenInitTask implements Runnable {
    
    final NativeScreenshotCapture owner;
    
    OffscreenInitTask(NativeScreenshotCapture screenshotCapture) {
        owner = screenshotCapture;
    }
    
    /** 
     * {@inheritDoc}
     * <p>
     * Calls native dumper's initRenderOffscreen.
     * </p>
     */
    @Override
    public final void run() {
        // Passes the view's current size and a new callback adapter bound to the owner.
        NextpeerNativeScreenshot.getInstance().initRenderOffscreen(owner.context, owner.glSurfaceView.getWidth(), 
                owner.glSurfaceView.getHeight(), owner.new NativeCallbackAdapter());
    }
}
