package com.pelverix.android;

import android.util.Log;

import com.pelverix.android.ScreenshotManager.InitCallback;

import java.util.concurrent.Callable;

final class DelayedCaptureTask implements Callable {

    final InitCallback listener;
    DelayedCaptureTask(InitCallback listener) {

    	this.listener = listener;
    }
    
    @Override
	public final Object call() {

    	return captureScreenshot();
    }
    private Void captureScreenshot() {

    	try {
    		// Short pause before capturing. An interrupt is only logged, and the capture still
    		// proceeds.
    		Thread.sleep(100);
    	} catch (InterruptedException e) {
    		NpLog.error("Thread interrupted during sleep before taking screenshot - " + e.getMessage());
    	} 
    	if (listener.manager.isScreenshotEnabled()) {

    		// Native crashes during capture are reported through onNativeError.
    		Thread.setDefaultUncaughtExceptionHandler(new ScreenshotExceptionHandler(listener.manager.new InitCallback()));
    		try {

    			// Cleared before the native call so that a crash leaves it off. onScreenshotTaken
    			// re-enables it on success.
    			listener.manager.disableScreenshot();
    			listener.manager.handler.takeScreenshot();  			
    		}catch (NextpeerScreenshotNativeCrashedException e) {

    			NpLog.error("uncaughtException during NativeScreenshot init - keep run, and disable screenshot on this device; Exception - " + Log.getStackTraceString(e));
    		}
    	}
    	return null;
    }
}
