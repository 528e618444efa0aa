/*
 * Captures a screenshot away from the caller: run through TaskExecutor, it finds the top view,
 * reads its drawing cache as a bitmap and reports it, with the elapsed milliseconds, to the
 * optional callback.
 */
package com.pelverix.android;

import android.graphics.Bitmap;
import android.view.View;

import java.util.concurrent.Callable;

final class BitmapCaptureTask implements Callable<Object> 
{
	final ViewScreenshotCapture owner;
	private final ScreenshotHandler.ScreenshotCallback callback;

	BitmapCaptureTask(ViewScreenshotCapture owner, ScreenshotHandler.ScreenshotCallback callback)
	{
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public Object call() {
		// Timing covers only the view lookup and cache build; when no view is found the callback
		// still runs, with a null bitmap.
		long startMillis = System.currentTimeMillis();

		View topView = ViewFinder.findTopView(this.owner.context.getApplicationContext());
		Bitmap bitmap = null;
		if (topView != null) {
			NpLog.debug("loadBitmapFromView");
			topView.setDrawingCacheEnabled(true);
	        topView.buildDrawingCache();
			bitmap = topView.getDrawingCache();
		}
		
		long endMillis = System.currentTimeMillis();
		
		if(this.callback != null) {
			this.callback.onScreenshot(bitmap, endMillis - startMillis);
		}
		return null;
	}
}
