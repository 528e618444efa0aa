package com.pelverix.android;

import android.opengl.GLSurfaceView;

import com.pelverix.android.ScreenshotManager.InitCallback;

import java.util.concurrent.Callable;

/**
 * Runs off the calling thread because waitForGlView can sleep up to 15 seconds. A GLSurfaceView
 * selects native capture, and its absence selects ViewScreenshotCapture.
 */
final class InitTask implements Callable {

	final ScreenshotManager manager;
	InitTask(ScreenshotManager manager) {

		this.manager = manager;
	}
	
	@Override
	public final Object call() {

		InitCallback callback = manager.new InitCallback();
		GLSurfaceView gl = ScreenshotManager.waitForGlView(manager.context);
		if (gl != null) {

			//Taking the screenshot by the open gl way
			NpLog.debug("Screenshot pckg is using the open gl way");
			manager.handler = new NativeScreenshotCapture(manager.context, gl, callback);
		}else {

			//Taking the screenshot by the none open gl way
			NpLog.debug("Screenshot pckg is using the none open gl way");
			manager.handler = new ViewScreenshotCapture(manager.context, callback);
		}
		if (manager.handler != null) {

			manager.handler.setListener(callback);
		}else {

			NpLog.error("mScreenshotHandler is null!");
		}
		return null;
	}
}
