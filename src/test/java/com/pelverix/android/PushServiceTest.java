/*
 * Robolectric tests of the push path from broker message to dashboard, run against a local
 * GameServer whose web API and push broker are started fresh for each test. Each test initializes
 * Nextpeer and registers a launcher activity so the broadcast receiver has an activity to start.
 * The service is started with a "START" intent once a social user's credentials, game id and push
 * key are stored. JSON is then pushed through the broker, and the tests check the notification
 * posted, the bundle the receiver keeps, and the dashboard opened by the next Nextpeer.onStart.
 * Other tests cover keepalives after a broker takeover, stopping the retry thread on destroy,
 * dropped messages, the decryption scheme and the boot receiver.
 */
package com.pelverix.android;

import static com.pelverix.android.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelverix.stubs.GameServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    /**
     * One key shared by the service's prefs, the broker's pushes and the decoder test. The decoder
     * test shows how it is used: its first 32 hex chars give the AES key and chars [32,40) give
     * the IV.
     */
    static final String PSK = "00112233445566778899aabbccddeeff0123456789abcdef";
    static final String USER = "push-user-1";

    private GameServer server;
    private Application app;
    /**
     * Set by runService and destroyed in tearDown; a test that destroys the service itself must
     * null it so tearDown does not destroy it twice.
     */
    private ServiceController<NextpeerPushService> service;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        app = RuntimeEnvironment.getApplication();
        // The singleton outlives earlier tests in the same JVM, so it is cleared before this
        // test's initialize.
        Nextpeer.instance = null;
        Nextpeer.initialize(app, "push-test-game", TestHost.listener());
        // the host app's launcher activity, which the receiver starts
        ComponentName launcher = new ComponentName(app, "com.pelverix.android.HostActivity");
        // The package manager resolves a MAIN/LAUNCHER intent only to an activity that is both
        // known and filtered, so both steps are needed before the receiver can start HostActivity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        server.stop();
    }

    /** Starts the push service for a social user whose profile gave the game id and the push key. */
    private void startPushService() {
        // The service is meant for a social account, so the credentials are saved with the
        // Facebook type.
        AccountManager.init();
        AccountManager.getInstance().saveUserCredentials(USER, "token", AccountManager.AccountType.UserAccountTypeFacebook);
        LocalUserPrefs prefs = new LocalUserPrefs();
        prefs.setGameId(7);
        // The same PSK is used by publish to encrypt pushes, so the service can decode what the
        // broker sends.
        prefs.setPsk(PSK);
        runService(new Intent(app, NextpeerPushService.class).setAction("START"));
    }

    private void runService(Intent start) {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1; the keepalive test
        // later calls onStartCommand directly with ids 2 and 3.
        service = Robolectric.buildService(NextpeerPushService.class, start).create().startCommand(0, 1);
    }

    /**
     * New account and profile managers (another test's stay in memory, with answers to its requests still due) and a
     * guest signed in on the server. Nextpeer.onStart starts them with the other subsystems.
     */
    static AccountManager signInGuest(GameServer server, Application app) throws Exception {
        WebServiceClient.initialize(app);
        // Clears their static instance fields by reflection, so init below builds new managers
        // that no older request can answer into.
        TestHost.forget(AccountManager.class, ProfileManager.class);
        AccountManager.init();
        ProfileManager.init();
        AccountManager accounts = AccountManager.getInstance();
        accounts.registerGuest();
        // Polls the main looper for up to 20 s until registration has finished and the server
        // holds the new user id.
        await("the guest", () -> !accounts.isBusy() && server.web.users.containsKey(accounts.getUserId()));
        return accounts;
    }

    /** Pushes one message through the broker and returns the notification it posts. */
    private Notification publish(String json) throws Exception {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The count is taken before pushing, so the wait ends only on a new notification, which is
        // taken to be the last one listed.
        int before = notifications.size();
        server.push.push(USER, PSK, json);
        await("the notification", () -> notifications.size() > before);
        List<Notification> all = notifications.getAllNotifications();
        return all.get(all.size() - 1);
    }

    /** A push: its notification, then its tap opens the dashboard for it (every type takes this path). */
    @Test
    public void aTappedPushOpensTheDashboardForItsMessage() throws Exception {
        startPushService();
        // Type 11 with matchId given as the string "42"; the assertions below read it back from
        // the bundle as the int 42.
        Notification n = publish("{\"type\":11,\"display\":{\"text\":\"You are invited\"},\"properties\":{\"matchId\":\"42\"}}");
        assertEquals("You are invited", shadowOf(n).getContentText().toString());
        // The title is the application name resource, not text from the message.
        assertEquals(app.getString(R.string.np__application_name), shadowOf(n).getContentTitle().toString());

        // the tap: the content intent reaches the broadcast receiver
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        new NextpeerBroadcastReceiver().onReceive(app, tap);
        // The receiver keeps the message here until the host's next onStart, instead of opening
        // the dashboard itself.
        Bundle pending = Nextpeer.getInstance().pendingBundle;
        assertEquals(11, pending.getInt("type"));
        assertEquals(42, pending.getInt("matchId"));
        assertEquals("com.pelverix.android.HostActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // the host's onStart opens the dashboard for the push message
        Nextpeer.onStart();
        // Advances the main looper's clock by 600 ms, so work that onStart posts with a delay runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        assertEquals(NextpeerActivity.class.getName(), dashboard.getComponent().getClassName());
        assertTrue(dashboard.getBooleanExtra("EXTRA_BOOL_SHOW_PUSH_MSG", false));
    }

    @Test
    public void aSocialUserGetsThePushesThatTheServersStateCauses() throws Exception {
        // The guest account is upgraded to a social one, and the server must then record social id
        // 20001 for the same user id.
        AccountManager accounts = signInGuest(server, app);
        accounts.saveFacebookCredentials("20001", "sct.20001.0123456789abcdef");
        await("the social account", () -> !accounts.isBusy() && server.web.users.containsKey(accounts.getUserId()));
        String me = accounts.getUserId();
        assertEquals("20001", server.web.users.get(me).socialId);

        // Nextpeer starts the push service for the social account; it connects once the profile gave the game id and push key
        Intent start = shadowOf(app).getNextStartedService();
        // Other subsystems may start services first, so started services are skipped until the
        // push service appears.
        while (start != null && !NextpeerPushService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertEquals("START", start.getAction());
        runService(start);
        // Forcing a profile fetch supplies the game id and push key the service needs before it
        // connects.
        ProfileManager.getInstance().fetchProfile(true);

        // another player invites us to a match that soon expires, plays it, and we play it too
        JsonObject other = TestHost.post("push-test-game", "register");
        String otherId = other.get("userUuid").getAsString();
        // A 2 s match with an expiry warning 1 s before its end makes the timed pushes arrive well
        // within await's 20 s limit.
        server.web.matchSeconds = 2;
        server.web.expiryWarningSeconds = 1;
        int matchId = TestHost.post("push-test-game", "creatematch", "userId", otherId, "sessionToken", other.get("sessionToken").getAsString(),
                "tournament", "NPT_QUICK", "matchLimit", "2", "invitees", me).get("matchId").getAsInt();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Three pushes arrive before any score and two more after both scores, five in all.
        await("three notifications", () -> notifications.size() == 3);
        server.web.matchScore(matchId, otherId, 120);
        server.web.matchScore(matchId, me, 80);
        await("five notifications", () -> notifications.size() == 5);

        // The types are compared as a set, so the order in which the pushes arrived does not
        // matter.
        Set<Integer> types = new TreeSet<Integer>();
        Intent invite = null;
        for (Notification n : notifications.getAllNotifications()) {
            Bundle message = shadowOf(n.contentIntent).getSavedIntent().getBundleExtra("Extra_Message_Bundle");
            assertEquals(matchId, message.getInt("matchId"));
            types.add(message.getInt("type"));
            // Keeps the saved intent of the type 11 notification; it is tapped below.
            invite = message.getInt("type") == 11 ? shadowOf(n.contentIntent).getSavedIntent() : invite;
        }
        assertEquals(new TreeSet<Integer>(Arrays.asList(11, 21, 22, 31, 41)), types);

        // the invite's tap opens the dashboard for it
        new NextpeerBroadcastReceiver().onReceive(app, invite);
        Nextpeer.onStart();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent dashboard = shadowOf(app).getNextStartedActivity();
        // Skips activities started earlier, such as the HostActivity the receiver launched.
        while (dashboard != null && !NextpeerActivity.class.getName().equals(dashboard.getComponent().getClassName())) {
            dashboard = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the dashboard", dashboard);
        assertTrue(dashboard.getBooleanExtra("EXTRA_BOOL_SHOW_PUSH_MSG", false));
    }

    @Test
    public void keepalivesGoThroughTheClientOfAReconnect() throws Exception {
        startPushService();
        NextpeerPushService push = service.get();
        // client is replaced by the service's own thread, so its state is polled rather than read
        // once.
        await("the connection", () -> push.client != null && push.client.isConnected());
        Intent keepalive = new Intent(app, NextpeerPushService.class).setAction("KEEPALIVE");
        push.onStartCommand(keepalive, 0, 2);
        MqttClient first = push.client;

        // another connect under the client id drops ours at the broker; the service connects again
        new MqttClient(SdkConstants.getPushServerUri(), first.getClientId(), new MemoryPersistence()).connect();
        // Waits for a new client instance, not just for the old one to report connected again.
        await("the reconnect", () -> push.client != null && push.client != first && push.client.isConnected());
        MqttClient second = push.client;
        push.onStartCommand(keepalive, 0, 3);
        // Gives the keepalive time to act; the client must still be the reconnected one and not be
        // replaced again.
        Thread.sleep(500);
        assertSame(second, push.client);
    }

    @Test
    public void destroyEndsTheRetriesToReachTheBroker() throws Exception {
        // With the broker down, every connect attempt fails and the service keeps retrying.
        server.push.stop();
        startPushService();
        // The private handler's looper thread is the one that runs the retry loop.
        Field handler = NextpeerPushService.class.getDeclaredField("handler");
        handler.setAccessible(true);
        Thread thread = ((Handler) handler.get(service.get())).getLooper().getThread();
        Thread.sleep(500); // the first attempt failed: the loop sleeps before the next
        // destroy must end the retry thread within 5 s. service is nulled so tearDown does not
        // destroy it again.
        service.destroy();
        service = null;
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void unknownTypeOrMissingMatchIdPostsNothing() throws Exception {
        startPushService();
        // An unknown type, and a type 31 push without matchId; neither may post a notification.
        server.push.push(USER, PSK, "{\"type\":99,\"display\":{\"text\":\"?\"},\"properties\":{\"matchId\":\"1\"}}");
        server.push.push(USER, PSK, "{\"type\":31,\"display\":{\"text\":\"no match\"}}");
        // an invite needs no match id; the pushes arrive in order, so the two before it were dropped
        Notification n = publish("{\"type\":11,\"display\":{\"text\":\"still here\"}}");
        assertEquals("still here", shadowOf(n).getContentText().toString());
        // Exactly one notification: only the invite was posted.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void decryptionUsesKeyAndIvFromThePushKeyAndTrimsThePadding() throws Exception {
        PushMessageDecoder decoder = new PushMessageDecoder(PSK);
        byte[] key = new byte[16];
        // Two hex chars per byte: byte i comes from chars [2i, 2i+2), so the key uses the first 32
        // chars.
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(PSK.substring(i * 2, i * 2 + 2), 16);
        }
        // An MD5 digest is 16 bytes, one AES block. The four bytes hashed are PSK's hex chars
        // [32,40), parsed the same way as the key.
        byte[] iv = MessageDigest.getInstance("MD5").digest(new byte[] {0x01, 0x23, 0x45, 0x67});
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // 11 bytes of JSON, 3 NULs and trailing spaces make two 16-byte blocks; with NoPadding the
        // length must be a multiple of 16.
        byte[] plain = "{\"type\":11}\0\0\0                  ".getBytes("UTF-8"); // two blocks
        // decrypt trims both the trailing NULs and the spaces.
        assertEquals("{\"type\":11}", decoder.decrypt(cipher.doFinal(plain)));
        // the IV comes from hex chars [32,40) only: a key that differs after them decrypts the same
        assertEquals("{\"type\":11}", new PushMessageDecoder(PSK.substring(0, 40) + "ffffffff").decrypt(cipher.doFinal(plain)));
        // ... and one that differs within them does not
        String otherIv = new PushMessageDecoder(PSK.substring(0, 32) + "ffffffff").decrypt(cipher.doFinal(plain));
        assertTrue(!"{\"type\":11}".equals(otherIv));
        // no padding: a message that is not whole blocks can't be decrypted
        assertNull(decoder.decrypt(new byte[20]));
    }

    @Test
    public void bootStartsThePushServiceOnceNextpeerIsInitialized() {
        // With no Nextpeer instance, the boot broadcast starts no service.
        Nextpeer.instance = null;
        new NextpeerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        Nextpeer.initialize(app, "push-test-game", TestHost.listener());
        // After initialize, the same broadcast starts the push service with "START".
        new NextpeerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NextpeerPushService.class.getName(), started.getComponent().getClassName());
        assertEquals("START", started.getAction());
    }
}
