package com.pelverix.android;

/**
 * Reported when the screenshot capture behind {@link NextpeerNativeScreenshot} fails.
 */
final class NextpeerScreenshotNativeCrashedException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
