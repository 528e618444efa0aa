package com.pelverix.android;

import java.util.concurrent.Callable;

/**
 * Copies the GL buffer via a native call and marks the native lib as idle again.
 */
final class CopyBufferTask implements Callable<Object> {
    
    final NativeScreenshotCapture.RendererWrapper wrapper;
    
    CopyBufferTask(NativeScreenshotCapture.RendererWrapper rendererWrapper) {
        this.wrapper = rendererWrapper;
    }
    
    /** {@inheritDoc} */
    @Override
    public final Object call() {
        NextpeerNativeScreenshot.getInstance().doCopyBuffer();
        this.wrapper.getOwner().mBusy = false;
        return null;
    }
}
