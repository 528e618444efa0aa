/*
 * Takes screenshots through a native library by putting a wrapper in front of the game's
 * GLSurfaceView renderer. start queues offscreen initialization on the GL thread and reflectively
 * swaps the view's renderer for RendererWrapper, which forwards every frame. requestScreenshot
 * marks the instance busy and arms the wrapper. The next frame is then drawn between the native
 * pre- and post-draw hooks and timed, and the buffer copy goes to a background task that clears
 * the busy flag. Native results return through NativeCallbackAdapter to the most recently stored
 * ScreenshotCallback.
 */
package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;


import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Takes screenshots using the native lib.
 */
final class NativeScreenshotCapture extends ScreenshotHandler {
    
    /**
     * Reports screenshots to the screenshot dispatcher.
     */
    private ScreenshotCallback mCallbackListener;
    
    /**
     * Helper that wraps the game's renderer.
     */
    private RendererWrapper mRendererWrapper = new RendererWrapper();
    
    /**
     * The GL surface view.
     */
    final GLSurfaceView glSurfaceView;

    /**
     * Flag that indicates if the lib is currently busy or not.
     */
    boolean mBusy = false;
    
    /**
     * The time recorded for each dump execution.
     */
    private long mExecutionTimeMs;
    /**
     * Read by the offscreen init task when it starts the native renderer.
     */
    Context context;
    
    /**
     * Initialize a new instance of the native dumper.
     * @param glSurfaceView - the gl surface view.
     */
    public NativeScreenshotCapture(Context context, GLSurfaceView glSurfaceView, ScreenshotManager.InitCallback callback) {
        super(callback);
        this.glSurfaceView = glSurfaceView;
        this.context = context;
    }

    @Override
    protected final int getSurfaceHeight() {
        // Zero when no view was supplied; getSurfaceWidth follows the same rule.
        return glSurfaceView != null ? glSurfaceView.getHeight() : 0;
    }

    @Override
    protected final void start(ScreenshotCallback callback) {
        // Stored first, so that the failure branch below and any later native events reach this
        // callback.
        mCallbackListener = callback;
        
        GLSurfaceView surfaceView = this.glSurfaceView;
        // queueEvent runs the task on the view's GL thread, where its EGL context is current.
        OffscreenInitTask initTask = new OffscreenInitTask(this);
        surfaceView.queueEvent(initTask);
        
        // The renderer field is located by its type rather than its name; when the view holds
        // none, the GL thread object is searched instead.
        Object currentRenderer = ReflectionUtils.getFieldByType(surfaceView, GLSurfaceView.Renderer.class);
        
        // Kept so it can be put back after setRenderer, which refuses to run while this field is
        // non-null.
        Thread glThread = (Thread) ReflectionUtils.getFieldValueFrom(surfaceView, "mGLThread", GLSurfaceView.class);
        if (currentRenderer == null) {
            // Fall back to the renderer held by the GL thread.
            currentRenderer = ReflectionUtils.getFieldByType(glThread, GLSurfaceView.Renderer.class);
        }
        if (currentRenderer != null) {
            GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer)currentRenderer;
            // Held weakly, so the wrapper does not keep the game's renderer alive.
            mRendererWrapper.setRenderer(renderer);
            
            // Temporarily clear mGLThread while installing the wrapper.
            ReflectionUtils.setFieldValue(surfaceView, "mGLThread", null, GLSurfaceView.class);
            
            // setting the new wrapper as the GLSurfaceView's renderer.
            surfaceView.setRenderer(mRendererWrapper);
    
            // restoring mGLThread's value.
            ReflectionUtils.setFieldValue(surfaceView, "mGLThread", glThread, GLSurfaceView.class);
        } else {
            // With no renderer the wrapper is never installed. The callback instead receives an
            // error listing the view's fields.
            String content = "Failed to init native screenshot lib, could not find mRenderer on GLSurfaceView. ";
            content += "GLSurfaceView fields - " + ReflectionUtils.describeFields(surfaceView);
            NpLog.debug(content);
            Exception exceptionToPass = new Exception(content);
            mCallbackListener.onError(exceptionToPass);
        }
        
    }

    @Override
    protected final int getSurfaceWidth() {
        return glSurfaceView != null ? glSurfaceView.getWidth() : 0;
    }

    @Override
    public final void setListener(ScreenshotManager.InitCallback callback) {
        // Queued onto the GL thread because the reporter reads GL strings from the current EGL
        // context.
        GlIdentifierReporter gliReporter = new GlIdentifierReporter(this, callback);
        glSurfaceView.queueEvent(gliReporter);
    }

    @Override
    public final void requestScreenshot(ScreenshotCallback callback) {
        mCallbackListener = callback;
        // A request made while a capture is pending is dropped, though the callback above is still
        // replaced. mBusy is cleared only by CopyBufferTask after the native copy finishes.
        if (mBusy) {
            NpLog.debug("Native screenshot lib is busy, keep running without taking screenshot.");
        } else {
            mBusy = true;
            // This only arms a flag; the capture itself happens on the GL thread during the next
            // onDrawFrame.
            mRendererWrapper.requestCapture();
        }
    }
    
    /**
     * Wrapps the game's renderer.
     */
    final class RendererWrapper implements GLSurfaceView.Renderer {

        private WeakReference<GLSurfaceView.Renderer> mRenderer;
        /**
         * Set from the requesting thread and cleared by onDrawFrame once a capture frame has been
         * drawn.
         */
        private boolean mRequestCapture = false;

        public final void requestCapture() {
            mRequestCapture = true;
        }
        
        public final void setRenderer(GLSurfaceView.Renderer renderer) {
            mRenderer = new WeakReference<GLSurfaceView.Renderer>(renderer);
        }

        /**
         * @return The capture instance that owns this wrapper.
         */
        final NativeScreenshotCapture getOwner() {
            return NativeScreenshotCapture.this;
        }
        
        /** 
         * {@inheritDoc}
         * <p>
         * Invokes the inner {@link GLSurfaceView.Renderer}'s onDrawFrame() and takes a capture if {@link RendererWrapper#requestCapture} was called.
         * </p>
         */
        @Override
        public final void onDrawFrame(GL10 gl) {
            // All three conditions must hold for a capture. Otherwise the frame is drawn normally
            // and the request stays armed for a later frame.
            if (mRequestCapture && NextpeerNativeScreenshot.getInstance() != null && mRenderer.get() != null) {
                long startMillis = System.currentTimeMillis();
                NextpeerNativeScreenshot.getInstance().doPreDraw();
                mRenderer.get().onDrawFrame(gl);
                NextpeerNativeScreenshot.getInstance().doPostDraw();
                long endMillis = System.currentTimeMillis();

                // Covers the pre-draw hook, the game's draw and the post-draw hook. For example, a
                // start at 1000 ms and an end at 1016 ms give 16 ms, which is later passed along
                // with the bitmap.
                mExecutionTimeMs = (endMillis - startMillis);
                NpLog.debug("Native execution time -  " + mExecutionTimeMs);

                // The buffer copy runs on the task executor, off the GL thread, and that task also
                // clears mBusy.
                CopyBufferTask copyTask = new CopyBufferTask(this);
                TaskExecutor.execute(copyTask);

                // Cleared only after queuing, so each request captures exactly one frame.
                mRequestCapture = false;
            } else if (mRenderer != null) {
                // If the game's renderer was collected, nothing is drawn for this frame and only
                // an error is logged.
                if (mRenderer.get() != null) {
                    mRenderer.get().onDrawFrame(gl);
                } else {
                    NpLog.error("RendererWrapper.mRenderer is null!");
                }
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public final void onSurfaceChanged(GL10 gl, int width, int height) {
            // Surface lifecycle calls are forwarded unchanged to the wrapped renderer, or only
            // logged when it has been collected.
            if (mRenderer.get() != null) {
                mRenderer.get().onSurfaceChanged(gl, width, height);
            } else {
                NpLog.error("RendererWrapper.mRenderer is null!");
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
            if (mRenderer.get() != null) {
                mRenderer.get().onSurfaceCreated(gl, config);
            } else {
                NpLog.error("RendererWrapper.mRenderer is null!");
            }
        }
    }
    
    /**
     * Forwards the native screenshot events to the callback listener.
     */
    final class NativeCallbackAdapter implements NextpeerNativeScreenshot.NPNativeScreenshotCallback {
        
        /** {@inheritDoc} */
        @Override
        public final void initializationCompleted() {
            // Each adapter method reports to whichever callback start or requestScreenshot stored
            // last, and only logs when none was stored.
            if (mCallbackListener != null) {
                mCallbackListener.onInitialized();
            } else {
                NpLog.error("mCallbackListener is null");
            }
        }
        
        /** {@inheritDoc} */
        @Override
        public final void nativeCrashed() {
            if (mCallbackListener != null) {
                mCallbackListener.onError(new NextpeerScreenshotNativeCrashedException());
            } else {
                NpLog.error("mCallbackListener is null");
            }
        }

        @Override
        public final void screenshotProccessCompleted(Bitmap bmp) {
            if (mCallbackListener != null) {
                // The time passed along is the one measured for the most recent capture frame in
                // onDrawFrame.
                mCallbackListener.onScreenshot(bmp, NativeScreenshotCapture.this.mExecutionTimeMs);
            } else {
                NpLog.error("mCallbackListener is null");
            }
        }
        
    }
}
