package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.pelverix.stubs.GameServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    // one server for the class: the signed-in user (kept in the library's singletons) stays known to it
    private static GameServer server;
    private int checks0;
    private int uploads0;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        server.web.takeScreenshot = true;
        server.web.screenCheckFails = false;
        checks0 = server.web.screenChecks.size();
        uploads0 = server.web.screenTests.size();
        instanceField().set(null, null);
        Nextpeer.instance = null;
        Nextpeer.initialize(RuntimeEnvironment.getApplication(), "screenshot-test-game", PushServiceTest.listener());
        // the game's screen: two halves of different colours
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(game);
        View left = new View(game);
        left.setBackgroundColor(Color.RED);
        View right = new View(game);
        right.setBackgroundColor(Color.BLUE);
        screen.addView(left, new LinearLayout.LayoutParams(0, -1, 1));
        screen.addView(right, new LinearLayout.LayoutParams(0, -1, 1));
        game.setContentView(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field instanceField() throws Exception {
        Field field = ScreenshotManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        return field;
    }

    /** Starts the subsystems (the first time, ScreenshotManager with them) and returns the manager once its handler is chosen. */
    private ScreenshotManager startManager() throws Exception {
        Nextpeer.onStart();
        ScreenshotManager manager = (ScreenshotManager) instanceField().get(null);
        assertNotNull("ScreenshotManager starts with the other subsystems", manager);
        // the check goes out once the user is signed in (on a device InitTask's wait takes that long)
        for (int i = 0; i < 250 && (ProfileManager.getInstance() == null || ProfileManager.getInstance().getProfile() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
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
        assertTrue(manager.handler instanceof ScreenInfo);
        return manager;
    }

    private static void waitUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for the checks and uploads to reach the server, and for the client to handle the last answer. */
    private void waitFor(int checks, int uploads) throws Exception {
        int c = checks0 + checks;
        int u = uploads0 + uploads;
        waitUntil(() -> server.web.screenChecks.size() >= c && server.web.screenTests.size() >= u);
        long settled = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(c, server.web.screenChecks.size());
        assertEquals(u, server.web.screenTests.size());
    }

    @Test
    public void aViewCaptureReachesTheServerAsAnImageOfTheScreensSize() throws Exception {
        startManager();
        waitFor(1, 1);

        Map<String, String> upload = server.web.screenTests.get(uploads0);
        byte[] png = server.web.screenshots.get(server.web.screenshots.size() - 1);
        Point size = new Point();
        ((WindowManager) RuntimeEnvironment.getApplication().getSystemService("window")).getDefaultDisplay().getSize(size);
        assertEquals("1", upload.get("didSucceed"));
        assertEquals(String.valueOf(size.x), upload.get("screenWidth"));
        assertEquals(String.valueOf(size.y), upload.get("screenHeight"));
        Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(size.x, image.getWidth());
        assertEquals(size.y, image.getHeight());
    }

    @Test
    public void theChecksAnswersTakeTheirBranches() throws Exception {
        ScreenshotManager manager = startManager();
        waitFor(1, 1);
        assertTrue("wanted: captured, uploaded and still enabled", manager.isScreenshotEnabled());

        server.web.screenCheckFails = true;
        manager.handler.setListener(manager.new InitCallback());
        waitFor(2, 1);
        assertTrue("failed: nothing changes", manager.isScreenshotEnabled());

        server.web.screenCheckFails = false;
        server.web.takeScreenshot = false;
        manager.handler.setListener(manager.new InitCallback());
        waitFor(3, 1);
        assertFalse("not wanted: no capture", manager.isScreenshotEnabled());
    }
}
