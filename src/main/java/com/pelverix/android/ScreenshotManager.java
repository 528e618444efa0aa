package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Single instance created by initialize(). It checks the server flag, runs the capture and uploads
 * the result.
 */
final class ScreenshotManager {

	private static ScreenshotManager instance = null;

	/**
	 * A capture needs both this server flag and enabledOnDevice.
	 */
	private boolean shouldTakeScreenshot = false;//by default disabled
	
	ScreenshotHandler handler;
	boolean enabledOnDevice;
	Thread.UncaughtExceptionHandler defaultExceptionHandler;
	/** The android context instance to be used during the screenshot capturing. */
	Context context;
	/**
	 * The handler is chosen later by InitTask on the executor, so it stays null until that task
	 * finishes.
	 */
	private ScreenshotManager(Context context) {

		enabledOnDevice = LocalUserPrefs.isSts();
		this.context = context;
		//Wait for gl view in separated thread
		TaskExecutor.execute(new InitTask(this));
	}
	
	/**
	 * Parse the screenshot JSON flag
	 * 
	 * @param data - JSON data response
	 * @return True if success parsing
	 */
	Boolean parseScreenshotFlag(String data) {

		// Only a takeScreenshot value equal to 1 turns the flag on, and a missing key leaves it
		// false. The result is true even when the flag is false, and false only when parsing fails
		// or throws.
		Boolean retVal = false;
		try {

			Boolean screenshotFlag = false;
			JsonParser parser = new JsonParser();
			JsonElement jResp = parser.parse(data);
			if (jResp.isJsonObject()) {
				
				JsonObject obj = jResp.getAsJsonObject();
				if (obj != null) {
					
					if (obj.has("takeScreenshot")) {
						
						//Get value
						screenshotFlag = (obj.get("takeScreenshot").getAsInt() == 1) ? true : false;
					}
				}
				// The flag is stored only once initialize() has created the instance.
				if (instance != null) {
					
					shouldTakeScreenshot = screenshotFlag;
					if (isScreenshotEnabled()) {
						
						// The device flag is cleared and persisted before native capture, so a
						// crash leaves screenshots off for later runs. The callbacks set it back
						// on success.
						disableScreenshot();
						// The previous handler is saved so that every InitCallback path can
						// restore it.
						defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
						Thread.setDefaultUncaughtExceptionHandler(new ScreenshotExceptionHandler(new InitCallback()));
						try {
							
							TaskExecutor.execute(new ScreenshotTask(this));
						}catch (NextpeerScreenshotNativeCrashedException e) {
							
							NpLog.error("uncaughtException during NativeScreenshot init - keep run, and disable screenshot on this device; Exception - " + e.getMessage());
						}
					}
				}
				retVal = true;
			}else {
				
				NpLog.error("Couldn't parse screenshot flag");
			}
		}catch (Exception e) {

			NpLog.error("Couldn't parse screenshot flag, error is: " + e);
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Initialize the screenshot manager.
	 * 
	 * @param context - The android application context, which is from where we will get the current active view on the screen.
	 */
	public static void initialize(Context context) {
		
		// Only the first context is kept, and later calls are ignored.
		if (instance == null) {
			
			instance = new ScreenshotManager(context);
		}
	}
	
	/**
	 * Whether screenshots are enabled both by the server and on this device.
	 */
	final boolean isScreenshotEnabled() {

		NpLog.debug("mShouldTakeScreenshotTestAccordingToServer - " + shouldTakeScreenshot + ", mScreenshotLibEnableOnDevice - " + enabledOnDevice);
		if (enabledOnDevice && shouldTakeScreenshot) {

			return true;
		}
		return false;
	}

	/**
	 * Wait for max 15 seconds in total for the open gl view, asking for it with a growing delay (1, 2, 3, 4 and 5 seconds).
	 * 
	 * @return The open gl surface view, or null if none was found
	 */
	static GLSurfaceView waitForGlView(Context context) {

		GLSurfaceView glv = null;
		int iteration = 0;
		while (glv == null && iteration < 5) {

			final long priorityMillis = (iteration + 1) * 1000;
			try {

				Thread.sleep(priorityMillis);
			} catch (InterruptedException e) {

				NpLog.error("Thread interrupted while waiting fo gl; Exception - " + e.getMessage());
				// An interrupt ends the wait early with null, because the view is only looked up
				// after each sleep.
				break;
			} 
			View view = ViewFinder.findTopView(context.getApplicationContext());
			if (view != null) {

				glv = ViewFinder.findGlSurfaceView(view);
			}
			iteration++;
		}
		return glv;
	}

	/**
	 * The off state is persisted, so later sessions also start disabled.
	 */
	final void disableScreenshot() {

		NpLog.debug("disableScreenshot");
		LocalUserPrefs.setStsEnabled(false);
		enabledOnDevice = false;
	}

	/**
	 * PNG ignores the quality value. A compress failure drops the whole report, and a null bitmap
	 * still sends a report with a null stream. handler must already be set.
	 */
	private void sendScreenshotToServer(Bitmap bmp, boolean success, long executionTime, String error) {

		ByteArrayInputStream stream = null;
		if (bmp != null) {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {

				NpLog.error("bmp.compress failed");
				return;
			}
			byte[] bytes = out.toByteArray();
			stream = new ByteArrayInputStream(bytes);
		}
		String glVersion = null;
		String glVendor = null;
		String glRenderer = null;

		String oglID = LocalUserPrefs.getOgLui();
		if (oglID != null) {

			// The identifier must be version:vendor:renderer. Any other part count leaves all three fields
			// null, but the report is still sent.
			String[] parts = oglID.split(":");
			if ((parts != null) && (parts.length == 3)) {

				glVersion = parts[0];
				glVendor = parts[1];
				glRenderer = parts[2];
			}
		}
		if (WebServiceClient.getInstance() != null) {

			WebServiceClient.getInstance().sendScreenTest(success, executionTime, error, handler.getSurfaceWidth(), handler.getSurfaceHeight(), stream, glVersion, glVendor, glRenderer, new SendListener(this));
		}
	}
    
	/**
	 * Each path that ends native work restores the default exception handler saved in
	 * parseScreenshotFlag.
	 */
	public final class InitCallback  {

		/** The manager this callback reports to. */
		final ScreenshotManager manager = ScreenshotManager.this;

		public final void onInitialized() {

			NpLog.debug("Native lib initialized successfuly");
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			NpLog.debug("enableScreenshot");
			LocalUserPrefs.setStsEnabled(true);
			enabledOnDevice = true;
			// Native setup succeeded, so screenshots are re-enabled and a capture is scheduled.
			TaskExecutor.execute(new DelayedCaptureTask(this));
		}
		public final void onScreenshotTaken(Bitmap bmp, boolean success, long executionTime) {

			// Used only to tag the debug log line.
			String uuid = UUID.randomUUID().toString() + ".png";
			if (bmp == null || !success) {

				disableScreenshot();
				NpLog.error("screenshot has taken badly, disable screenshot mechanism");
				// The failure report carries no image, an execution time of 0 and the log buffer.
				sendScreenshotToServer(null, false, 0, "Empty screenshot " + ",log history - " + NpLog.getInstance().getLogBuffer());
			}else {

				sendScreenshotToServer(bmp, success, executionTime, null);
				NpLog.debug(uuid + "screenshot taken, success - " + success);
				NpLog.debug("enableScreenshot");
				LocalUserPrefs.setStsEnabled(true);
				enabledOnDevice = true;
			}
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		}
		public final void onNativeError(Throwable error) {

			NpLog.error("Native lib encountered a problem - " + error.getMessage());
			disableScreenshot();
			Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
			sendScreenshotToServer(null, false, 0, error.getMessage() + " ,log history - " + NpLog.getInstance().getLogBuffer());
		}
		/**
		 * Asks the server whether to capture. The reply reaches parseScreenshotFlag through
		 * FlagCheckListener.
		 */
		public final void onIdentifierPersisted() {

			NpLog.debug("Screenshot infra unique identifier persisted");
			//Check if-should take screenshot
			String glVersion = null;
			String glVendor = null;
			String glRenderer = null;

			String oglID = LocalUserPrefs.getOgLui();
			if (oglID != null) {

				String[] parts = oglID.split(":");
				if ((parts != null) && (parts.length == 3)) {

					glVersion = parts[0];
					glVendor = parts[1];
					glRenderer = parts[2];
				}
			}else {
				NpLog.error("Failed to retrieve openGL unique identifier from shared preferences. openGLUniqueIdentifier = " + oglID);
			}
			if (WebServiceClient.getInstance() != null) {
				WebServiceClient.getInstance().sendScreenCheck(!enabledOnDevice, glVersion, glVendor, glRenderer, new FlagCheckListener(ScreenshotManager.this));
			}
		}
	}
}
