package com.pelverix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.image.loader.MemoryCache;

import java.util.ArrayList;

/**
 * Shows the in-game ranking overlay while a tournament is running.
 */
public final class InGameNotifier {

    /**
     * The source rectangle is the top-left square of the shorter side; a 120x80 bitmap gives an
     * 80x80 circle from its left part.
     */
    static Bitmap cropCircle(final Bitmap bitmap) {
        final Bitmap circleBitmap;
        {
            final int length = Math.min(bitmap.getWidth(), bitmap.getHeight());
            circleBitmap = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(circleBitmap);
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, length, length);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            // Clear to fully transparent so the area outside the circle stays see-through.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xffff0000);
            canvas.drawOval(rectF, paint);
            // SRC_IN keeps bitmap pixels only where the oval is opaque; the oval's colour never
            // shows, only its alpha counts.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        }
        return circleBitmap;
    }

    private static InGameNotifier instance = null;

    public static InGameNotifier getInstance() {
        return instance;
    }

    /**
     * Only the first call creates the instance; later contexts are ignored, and getInstance
     * returns null until this runs.
     */
    public static void initialize(final Context context) {
        if (instance == null) {
            instance = new InGameNotifier(context);
        }
    }

    /**
     * Indicates whether or not the ranking view may be shown.
     * 
     * @see #setVisible(boolean)
     */
    boolean visible = false;

    /**
     * The ranking view, or <code>null</code> while none is shown.
     */
    NPRanksView view = null;

    /**
     * Cache keys of the images loaded for the current view.
     */
    final ArrayList<String> loadedImageKeys = new ArrayList<String>();
    final WindowManager windowManager;
    final Handler handler;
    final Context context;
    final Runnable showTask;
    final MemoryCache imageCache;
    private final Runnable hideTask;
    private TournamentListener listener;

    private InGameNotifier(final Context context) {
        super();
        // Show and hide tasks are posted here, so they always run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = new RankingsListener(this);
        this.showTask = new ShowViewTask(this);
        this.hideTask = new HideViewTask(this);
        final TournamentService tournamentService = TournamentService.getInstance();
        // From here on the notifier receives tournament events through the listener.
        tournamentService.addListener(this.listener);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Overrides the field's false default, so rankings may show as soon as the notifier
        // exists.
        this.visible = true;
        this.context = context;
        // create a new image cache
        this.imageCache = new MemoryCache(3);
    }

    /**
     * Dismiss the ranking view if it is shown
     */
    public final void dismiss() {
        // Unlike scheduleHide, this posts nothing when no view exists, so loaded image keys are
        // kept.
        if (this.view != null) {
            handler.post(hideTask);
        }
    }

    /**
     * Posts unconditionally, so the image keys are released even when no view was ever shown.
     */
    final void scheduleHide() {
        this.handler.post(this.hideTask);
    }

    /**
     * Change the status of this notifier. Set it to <code>false</code> to dismiss it and stop it from appearing over the activity.
     * 
     * @param isEnabled
     *            is this notification system on or off.
     */
    public final void setVisible(final boolean isEnabled) {
        // Once false, onReceiveTournamentStatus ignores updates, so no new view appears.
        this.visible = isEnabled;
        // hide the view if it is currently shown
        if (!isEnabled && this.view != null) {
            this.scheduleHide();
        }
    }
}
