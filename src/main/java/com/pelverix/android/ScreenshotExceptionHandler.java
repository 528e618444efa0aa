package com.pelverix.android;

import com.pelverix.android.ScreenshotManager.InitCallback;

/**
 * Reports any uncaught exception to the listener as a native error, which disables screenshots.
 * The exception is not passed to another handler.
 */
public final class ScreenshotExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final InitCallback listener;
	public ScreenshotExceptionHandler(InitCallback listener) {

		this.listener = listener;
	}
	
	@Override
    public final void uncaughtException(Thread t, Throwable e) {
		
		NpLog.error("uncaughtException during NativeScreenshot run - disable screenshot on this device, Exception - " + e.getMessage());
	    if (listener != null) {
	    	listener.onNativeError(e);
	    }
    }
}
