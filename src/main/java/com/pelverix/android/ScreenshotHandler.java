package com.pelverix.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelverix.android.ScreenshotManager.InitCallback;

/**
 * Base for capture strategies. Every callback result goes to the listener given at construction
 * and is only logged when that listener is null.
 */
abstract class ScreenshotHandler {

	private InitCallback listener;
	protected ScreenshotHandler(InitCallback listener) {

		this.listener = listener;
	}
	
	protected abstract void start(ScreenshotCallback callback);
	protected abstract void requestScreenshot(ScreenshotCallback callback);
	protected abstract int getSurfaceWidth();
	protected abstract int getSurfaceHeight();
	
	public abstract void setListener(InitCallback listener);
	public final void start() {
		start(new ScreenshotCallback());
	}
	public final void takeScreenshot() {
		// This asks the subclass for a screenshot, and the result comes back through onScreenshot.
		requestScreenshot(new ScreenshotCallback());
	}
	
	public final class ScreenshotCallback {

		public final void onInitialized() {

			if (listener != null) {

				listener.onInitialized();
			}else {

				NpLog.error("mNPScreenshotServiceCallbackListener is null!");
			}
		}
		/**
		 * A null bitmap always counts as a failed test. Otherwise the test passes only when the
		 * colors vary enough.
		 */
		public final void onScreenshot(Bitmap bmp, long executionTime) {
			
			boolean testSuccess;
			if (bmp == null) {
				
				testSuccess = false;
			}else {
				
				
				testSuccess = isDifferentColors(bmp);
			}
			if (listener != null) {
				
				listener.onScreenshotTaken(bmp, testSuccess, executionTime);
			}else {
				
				NpLog.error("mNPScreenshotServiceCallbackListener is null!");
			}
		}
		
		/**
		 * Calculate the standard deviation of the picture's colors, if it's too low it's probably black screen.
		 * 
		 * @param bmp - Bitmap.
		 * @return boolean result.
		 */
		private boolean isDifferentColors(Bitmap bmp) {
			
			boolean isBlackScreen = false;
			if (bmp != null) {
				
				int w = bmp.getWidth();
				int h = bmp.getHeight();
				double Q = 0;
				long N = 0;
				long sum = 0;
				// One int per pixel, row by row, so buf[i * w + j] is row i and column j.
				int buf[] = new int[w * h];
				bmp.getPixels(buf, 0, w, 0, 0, w, h);
				
				int i = 0;
				int j = 0;
				for(i = 0; i < h; i++) {
					
					for(j = 0; j < w; j++) {
						
						N++;
						int color = buf[i * w + j];
						int red = (color >> 16) & 255;
					    int green = (color >> 8) & 255;
					    int blue = color & 255;
					 
					    // Color.rgb sets alpha to 255, so every value is negative. For example,
					    // black is -16777216 and white is -1.
					    int pixel = Color.rgb(red, green, blue);
						// sum / N below is long division, so the running mean is truncated.
						sum += pixel;
						// Deviation from the running (integer) mean
						Q += Math.pow((double) pixel - sum / N, 2.0);
					}
				}
				// The packed value moves by 65536 per red step and 256 per green step. A deviation
				// under 1000 therefore needs red to be the same on nearly every pixel. With zero
				// pixels Q / N is NaN, and NaN fails the < 1000 test.
				double deviation = Math.sqrt(Q / N);
				if (deviation < 1000) {
					
					isBlackScreen = true;
				}
			}else {
				
				isBlackScreen = true;
			}
			return !isBlackScreen;
		}
		public final void onError(Throwable error) {

			if (listener != null) {

				listener.onNativeError(error);
			}else {

				NpLog.error("mNPScreenshotServiceCallbackListener is null!");
			}
		}
	}
}
