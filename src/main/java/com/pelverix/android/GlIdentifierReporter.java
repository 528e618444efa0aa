package com.pelverix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Identifies the graphic hardware, driver and API.
 */
final class GlIdentifierReporter implements Runnable {
    
    final NativeScreenshotCapture owner;
    
    private final ScreenshotManager.InitCallback listener;
    
    /**
     * Initialize the graphic reporter.
     * @param captureClient - the owning screenshot capture
     * @param initCallback - notified once the identifier is stored
     */
    GlIdentifierReporter(NativeScreenshotCapture captureClient, ScreenshotManager.InitCallback initCallback) {
        owner = captureClient;
        listener = initCallback;
    }
    
    /**
     * {@inheritDoc}
     * <p>
     * Obtains the GL identifiers from the current egl context.
     * </p>
     */
    @Override
    public final void run() {
        EGL10 egl = (EGL10)EGLContext.getEGL();
        GL10 gl = (GL10)egl.eglGetCurrentContext().getGL();
        
        String tmpVersion = gl.glGetString(GL10.GL_VERSION);
        String tmpVendor = gl.glGetString(GL10.GL_VENDOR);
        String tmpRenderer = gl.glGetString(GL10.GL_RENDERER);
        
        /*
         * In case we don't have correct data from gl, we prevent a crash on null pointer.
         */
        if (tmpVersion == null || tmpVendor == null || tmpRenderer == null) {
            NpLog.error("Failed to access GL identifier");
            tmpVersion = tmpVendor = tmpRenderer = "failed-to-access-gl-parameters";
        }
        
        String glVersion = tmpVersion + ":" + tmpVendor + ":" + tmpRenderer;
        NpLog.debug("GL identifier - " + glVersion);
        LocalUserPrefs.setOgLui(glVersion);
        
        if (listener != null) {
            listener.onIdentifierPersisted();
        } else {
            NpLog.error("screenshotServiceCallbackListener is null!");
        }
    }
}
