package com.pelverix.android;

import java.util.concurrent.Callable;

final class ScreenshotTask implements Callable {

	final ScreenshotManager manager;
	ScreenshotTask(ScreenshotManager manager) {

		this.manager = manager;
	}
	@Override
	public final Object call() {

		// Requires InitTask to have assigned manager.handler first.
		manager.handler.start();
		return null;
	}
}
