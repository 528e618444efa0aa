/*
 * Screenshot handler that reads the default display size in start, then reports width and height
 * and queues a BitmapCaptureTask for each screenshot request. setListener stores a fixed string
 * saying GL parameters are unavailable and reports it as persisted.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;


final class ViewScreenshotCapture extends ScreenshotHandler
{
	/**
	 * Read by BitmapCaptureTask to find the top view.
	 */
	final Context context;
	private int width;
	private int height;

	public ViewScreenshotCapture(Context context, ScreenshotManager.InitCallback callback) 
	{
		super(callback);
		this.context = context;
	}

	@Override
	protected int getSurfaceWidth() 
	{
		// Holds zero until start has read the display size.
		return this.width;
	}
	
	/**
	 * Returns the height stored by start; it stays zero until that method runs.
	 */
	@Override
	protected int getSurfaceHeight() 
	{
		return this.height;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void   start(ScreenshotCallback callback) 
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// API level 13 and above use Display.getSize; older levels use the deprecated getWidth and
		// getHeight, hence the suppression.
		if (SdkConstants.apiLevel >= 13) {
			Point point = new Point();
			display.getSize(point);
			this.width = point.x;
			this.height = point.y;
		} else {
			this.width = display.getWidth();
			this.height = display.getHeight();
		}
		
		callback.onInitialized();
	}
	
	@Override
	public void 		requestScreenshot(ScreenshotCallback callback) 
	{
		TaskExecutor.execute(new BitmapCaptureTask(this, callback));
	}
	
	@Override
	public void 		setListener(ScreenshotManager.InitCallback callback) 
	{
		String glui = "gl-parameters-not-available:gl-parameters-not-available:gl-parameters-not-available";
		NpLog.debug("GL identifier - " + glui);
		LocalUserPrefs.setOgLui(glui);
		callback.onIdentifierPersisted();
	}
}
