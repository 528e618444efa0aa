/*
 * Robolectric tests of ScreenshotManager when it must capture a plain view. A window holds a
 * GameScreen whose drawing cache is a two-colour bitmap, and Nextpeer.onStart starts the manager.
 * startManager interrupts the manager's wait for a GL view, so the view capture handler is chosen.
 * The tests then read what the server recorded: the size sent in the upload form, the PNG header's
 * size, and whether capture stays enabled under each answer to the check.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.pelverix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    /** The game's screen: two halves of different colours (Robolectric draws no pixels, so the view hands its frame as its drawing cache). */
    static final class GameScreen extends View {
        GameScreen(Context context) {
            super(context);
        }

        @Override
        public Bitmap getDrawingCache() {
            // For width 4, columns 0 and 1 are red and columns 2 and 3 are blue; i % width is the
            // column of pixel i.
            int[] pixels = new int[getWidth() * getHeight()];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = i % getWidth() < getWidth() / 2 ? Color.RED : Color.BLUE;
            }
            return Bitmap.createBitmap(pixels, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

    private GameServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        // Clears ScreenshotManager's instance field so that onStart creates a new manager.
        TestHost.forget(ScreenshotManager.class);
        Nextpeer.instance = null;
        Nextpeer.initialize(app, "screenshot-test-game", TestHost.listener());
        // Fresh account and profile managers, with a guest signed in on the server.
        PushServiceTest.signInGuest(server, app);
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(new GameScreen(app), new WindowManager.LayoutParams());
        // Runs the main looper's pending work for the newly added window before the manager
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the subsystems, ScreenshotManager with them, and returns it once its handler is chosen. */
    private ScreenshotManager startManager() throws Exception {
        Nextpeer.onStart();
        // instance is a private static field, so it is read by reflection.
        Field instance = ScreenshotManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ScreenshotManager manager = (ScreenshotManager) instance.get(null);
        assertNotNull("ScreenshotManager starts with the other subsystems", manager);
        // InitTask looks for a GLSurfaceView for up to 15 s; an interrupt ends the wait early
        for (int i = 0; i < 250 && manager.handler == null; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (StackTraceElement e : t.getStackTrace()) {
                    if ("waitForGlView".equals(e.getMethodName())) {
                        t.interrupt();
                    }
                }
            }
            Thread.sleep(20);
        }
        // With no GL view found, the manager must fall back to view capture.
        assertTrue(manager.handler instanceof ViewScreenshotCapture);
        return manager;
    }

    /** Waits for the checks and uploads to reach the server, and for the client to handle the last answer. */
    private void waitFor(int checks, int uploads) throws Exception {
        TestHost.await("the checks and uploads", () -> server.web.screenChecks.size() >= checks && server.web.screenTests.size() >= uploads);
        // After the counts are reached, 500 ms more pass while await keeps idling the main looper.
        // A late extra request would show in the exact counts below.
        long settled = System.currentTimeMillis() + 500;
        TestHost.await("the last answer", () -> System.currentTimeMillis() > settled);
        assertEquals(checks, server.web.screenChecks.size());
        assertEquals(uploads, server.web.screenTests.size());
    }

    @Test
    public void aViewCaptureReachesTheServerAsAnImageOfTheScreensSize() throws Exception {
        startManager();
        waitFor(1, 1);

        // A first run sends "0" for the crash flag.
        assertEquals("0", server.web.screenChecks.get(0).get("hasCrashedBefore"));
        Map<String, String> upload = server.web.screenTests.get(0);
        Point size = new Point();
        ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        assertEquals("1", upload.get("didSucceed"));
        assertEquals(String.valueOf(size.x), upload.get("screenWidth"));
        assertEquals(String.valueOf(size.y), upload.get("screenHeight"));
        // the PNG's header holds its width and height
        ByteBuffer png = ByteBuffer.wrap(server.web.screenshots.get(0));
        // Under the PNG standard, a file starts with 0x89 'P' 'N' 'G', and the IHDR chunk holds
        // width at offset 16 and height at offset 20, big-endian, which is ByteBuffer's default
        // order.
        assertEquals(0x89504e47, png.getInt(0));
        assertEquals(size.x, png.getInt(16));
        assertEquals(size.y, png.getInt(20));
    }

    @Test
    public void theChecksAnswersTakeTheirBranches() throws Exception {
        ScreenshotManager manager = startManager();
        waitFor(1, 1);
        assertTrue("wanted: captured, uploaded and still enabled", manager.isScreenshotEnabled());

        // A failing check: one more check is made, nothing is uploaded and capture stays enabled.
        server.web.screenCheckFails = true;
        // A new InitCallback brings one more check, as the counts waited for show.
        manager.handler.setListener(manager.new InitCallback());
        waitFor(2, 1);
        assertTrue("failed: nothing changes", manager.isScreenshotEnabled());

        server.web.screenCheckFails = false;
        // A check that wants no screenshot: one more check, no upload, and capture turns off.
        server.web.takeScreenshot = false;
        manager.handler.setListener(manager.new InitCallback());
        waitFor(3, 1);
        assertFalse("not wanted: no capture", manager.isScreenshotEnabled());
    }
}
