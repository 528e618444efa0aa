/*
 * Robolectric tests of core SDK services: encrypted preference storage through LocalUserPrefs and
 * AccountManager, TaskExecutor callback threading and cancellation reporting, the first-launch
 * flag, base URL resolution, native library loading and first-launch analytics. setUp starts every
 * test with a new Nextpeer instance, and tearDown puts back the pelverix.baseUrl system property.
 * Several tests read the app's "NPPrefrences" preferences directly to check the raw strings the
 * SDK stored.
 */
package com.pelverix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.pelverix.stubs.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    /**
     * Compared with the stored text to show that the preferences hold the value only in encrypted
     * form.
     */
    static final String PSK = "00112233445566778899aabbccddeeff0123456789abcdef";

    private Application app;
    /**
     * Holds the pelverix.baseUrl property from before the test so that tearDown can restore it.
     * System properties outlive a single test and would otherwise reach later ones.
     */
    private String savedBaseUrl;

    @Before
    public void setUp() {
        savedBaseUrl = System.getProperty("pelverix.baseUrl");
        app = RuntimeEnvironment.getApplication();
        // Clearing the singleton before initialize means each test gets a new SDK instance, not
        // one left over from an earlier test.
        Nextpeer.instance = null;
        Nextpeer.initialize(app, "core-test-game", TestHost.listener());
    }

    @After
    public void tearDown() {
        if (savedBaseUrl == null) {
            System.clearProperty("pelverix.baseUrl");
        } else {
            System.setProperty("pelverix.baseUrl", savedBaseUrl);
        }
    }

    /**
     * The same preferences file the SDK writes, read here to see the raw stored strings.
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("NPPrefrences", Context.MODE_PRIVATE);
    }

    @Test
    public void encryptedValuesReadBackInANewInstanceAndAreNotStoredInClear() throws Exception {
        new LocalUserPrefs().setPsk(PSK);
        String stored = prefs().getString("npPSK", null);
        assertNotNull(stored);
        // Only the absence of the plain text is checked, so the test does not depend on the exact
        // encrypted form.
        assertFalse(stored.contains(PSK));
        assertEquals(PSK, LocalUserPrefs.getPsk());

        AccountManager.init();
        AccountManager.getInstance().saveUserCredentials("user-42", "token-42", AccountManager.AccountType.UserAccountTypeGuest);
        assertFalse(prefs().getString("npUserId", "").contains("user-42"));
        // Forgetting the AccountManager singleton and calling init again forces the credentials to
        // be read back from preferences rather than from memory.
        TestHost.forget(AccountManager.class);
        AccountManager.init();
        AccountManager reloaded = AccountManager.getInstance();
        assertEquals("user-42", reloaded.getUserId());
        assertEquals("token-42", reloaded.getSessionToken());
        assertEquals(AccountManager.AccountType.UserAccountTypeGuest, reloaded.getAccountType());
    }

    @Test
    public void aValueEncryptedUnderAnotherKeyOrNotEncryptedReadsAsNull() throws Exception {
        // Encrypts with the device salt and an iteration count of 20 but a different password.
        // getPsk must return null for this value instead of wrong text.
        byte[] salt = DeviceInfo.getInstance().getSalt().getBytes("utf-8");
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec("another-key".toCharArray())),
                new PBEParameterSpec(salt, 20));
        String foreign = Base64.encodeToString(cipher.doFinal(PSK.getBytes("utf-8")), Base64.NO_WRAP);

        prefs().edit().putString("npPSK", foreign).commit();
        assertNull(LocalUserPrefs.getPsk());

        // A plain-text value that never went through the cipher must also read as null.
        prefs().edit().putString("npPSK", PSK).commit();
        assertNull(LocalUserPrefs.getPsk());
    }

    @Test
    public void callbacksRunOnTheMainLooperAndContinuationsSeeCancellation() throws Exception {
        final AtomicReference<Thread> callbackThread = new AtomicReference<Thread>();
        final CountDownLatch posted = new CountDownLatch(1);
        // The outer task runs off the main thread and posts the inner one to callbackExecutor. The
        // latch only shows that the post happened, not that the inner task ran.
        TaskExecutor.execute(new Callable() {
            @Override
            public Object call() {
                TaskExecutor.execute(new Callable() {
                    @Override
                    public Object call() {
                        callbackThread.set(Thread.currentThread());
                        return null;
                    }
                }, TaskExecutor.callbackExecutor);
                posted.countDown();
                return null;
            }
        });
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        // The callback has not run before the main looper is idled. This shows that
        // callbackExecutor queues work on the main looper rather than running it inline.
        assertNull(callbackThread.get());
        // Robolectric's main looper runs the queued tasks only when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), callbackThread.get());

        // A task that throws CancellationException reports isCancelled true to its continuation,
        // and a task that throws any other exception does not.
        assertTrue(cancelledSeenBy(new CancellationException()));
        assertFalse(cancelledSeenBy(new IllegalStateException("connect failed")));
    }

    private boolean cancelledSeenBy(final RuntimeException thrown) throws Exception {
        final AtomicReference<Boolean> cancelled = new AtomicReference<Boolean>();
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.execute(new Callable() {
            @Override
            public Object call() {
                // Rethrows the given exception so that the task fails with exactly that exception.
                throw thrown;
            }
        }).continueWith(new TaskExecutor.TaskCallback() {
            @Override
            public Object onTaskComplete(TaskExecutor task) {
                cancelled.set(task.isCancelled());
                done.countDown();
                return null;
            }
        }, TaskExecutor.callbackExecutor);
        TestHost.await("the continuation", () -> done.getCount() == 0);
        return cancelled.get();
    }

    @Test
    public void firstLaunchIsReportedOnceAndPersisted() {
        // The first call returns true and stores false under npFirstLaunch, so a second call in
        // the same run already returns false.
        assertTrue(SdkConstants.isFirstLaunch());
        assertFalse(SdkConstants.isFirstLaunch());
        assertFalse(prefs().getBoolean("npFirstLaunch", true));
    }

    @Test
    public void baseUrlComesFromThePropertyElseTheResourceAndEndsWithSlash() {
        // A property without a trailing slash gets one appended, so ".../api" becomes ".../api/".
        System.setProperty("pelverix.baseUrl", "http://127.0.0.1:4567/api");
        assertEquals("http://127.0.0.1:4567/api/", SdkConstants.getBaseUrl());
        System.clearProperty("pelverix.baseUrl");
        // Once the property is cleared, the URL falls back to the np__base_url string resource.
        assertEquals(app.getString(R.string.np__base_url), SdkConstants.getBaseUrl());
        assertTrue(SdkConstants.getBaseUrl().endsWith("/"));
    }

    @Test
    public void aResourceThatIsNoLibraryIsNotLoaded() {
        // For a raw resource that is not a native library, the loader returns false.
        assertFalse(NativeLibLoader.loadLibraryFromResource(R.raw.np__incoming_push_message, app));
    }

    @Test
    public void theFirstLaunchSendsInitAndFirstTimeInitAndLaterLaunchesSendNoAnalytics() throws Exception {
        Field service = AnalyticsManager.class.getDeclaredField("service");
        service.setAccessible(true);
        // Clearing the static service field makes AnalyticsManager create a new service against
        // the stub server instead of reusing an old one.
        service.set(null, null);
        GameServer server = GameServer.start();
        try {
            Nextpeer.onStart();
            // Waits for at least two events before checking which events came first and in what
            // order.
            TestHost.await("two events", () -> server.web.analyticsEvents.size() >= 2);
            assertEquals(Arrays.asList("NPA_NEXTPEER_INIT", "NPA_NEXTPEER_FIRST_TIME_INIT"), server.web.analyticsEvents.subList(0, 2));

            // The app starts again: the same data, a new SDK instance.
            int sent = server.web.analyticsEvents.size();
            // A new SDK instance over the same preferences is no longer a first launch, so onStart
            // must send no init events.
            Nextpeer.instance = null;
            Nextpeer.initialize(app, "core-test-game", TestHost.listener());
            Nextpeer.onStart();
            // An explicitly dispatched event is not sent either after the relaunch. The
            // half-second sleep gives any send time to arrive before the counts are compared.
            AnalyticsManager.dispatch("NPA_LATER");
            Thread.sleep(500);
            assertEquals(sent, server.web.analyticsEvents.size());
        } finally {
            server.stop();
        }
    }
}
