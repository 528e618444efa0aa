package com.pelverix.android;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * Keeps one push connection open for Facebook accounts. Connecting and closing run on a private
 * handler thread, while the shared state is guarded by synchronized methods on the service.
 */
public final class NextpeerPushService extends Service implements org.eclipse.paho.client.mqttv3.MqttCallback {

    private enum Action {
        START,
        STOP,
        KEEPALIVE,
        RECONNECT,
        UNKNOWN;

        /**
         * Any name that valueOf rejects maps to UNKNOWN, including a null name, because the
         * exception is caught.
         */
        public static Action getByName(String actionName) {
            Action retValue = null;
            try {
                retValue = Action.valueOf(actionName);
            } catch (Exception ex) {
                retValue = UNKNOWN;
            }

            return retValue;
        }
    }

    private enum QualityOfService {

        Level0(0),

        Level1(1),

        Level2(2);

        private final int level;

        private QualityOfService(int level) {
            this.level = level;
        }

        public int getValue() {
            return level;
        }
    }

    /**
     * Registered only while the app id is unknown. The first successful profile fetch unregisters
     * it and retries the connection. A failed fetch leaves it registered.
     */
    private final class UserSessionListener extends ProfileListenerAdapter {

        @Override
        public void onFetchUserProfileFailed(ApiCallback.ErrorType errorType) {
            //do nothing here
        }

        @Override
        public void onFetchUserProfileSuccessfully(UserProfile userSession) {
            unregister();
            reconnect();
        }

        public void register() {
            ProfileManager session = ProfileManager.getInstance();
            if (session != null) {
                session.addListener(this);
            }
        }

        public void unregister() {
            ProfileManager session = ProfileManager.getInstance();
            if (session != null) {
                session.removeListener(userSessionListener);
            }
        }
    }

    private class PushServiceConnectivityException extends Exception {
    }

    /**
     * One-byte body shared by every keepalive message.
     */
    private static final byte[] payload = new byte[1];

    // Reconnects once the user profile has been fetched
    UserSessionListener userSessionListener = new UserSessionListener();

    private Handler handler;
    private AlarmManager alarmManager;
    ConnectivityManager connectivityManager;
    private volatile boolean connected;
    /**
     * Set by disconnect and cleared by reconnect: a retrying connection attempt ends when it is set.
     */
    private volatile boolean stopRequested;
    /**
     * Zero means no keepalive has been attempted yet, so keepaliveIfDue treats it as due.
     */
    private long lastKeepaliveMillis = 0;
    private PushMessageDecoder messageDecoder;

    String userId = null;
    /**
     * Stays null until a stored game id or a profile fetch supplies one. After that it is reused
     * on every later reconnect.
     */
    Integer appId = null;

    private org.eclipse.paho.client.mqttv3.MqttClientPersistence dataStore;
    org.eclipse.paho.client.mqttv3.MqttClient client;
    private org.eclipse.paho.client.mqttv3.MqttTopic keepaliveTopic;

    /**
     * Without the INTERNET permission this only logs an error and no intent is sent.
     */
    static public void startService(Context context) {
        if (context.getPackageManager().checkPermission(android.Manifest.permission.INTERNET,
                context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            NpLog.error("Could not start the NextpeerPushService - Nextpeer requires internet connection. " +
                    "Your AndroidManifest.xml file should include '" +
                    android.Manifest.permission.INTERNET + "' permission");
        } else {
            Intent intent = new Intent(context, NextpeerPushService.class);
            intent.setAction(Action.START.name());
            context.startService(intent);
        }
    }

    /**
     * STOP only drops the connection. The service itself is not stopped.
     */
    static public void stopService(Context context) {
        Intent intent = new Intent(context, NextpeerPushService.class);
        intent.setAction(Action.STOP.name());
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Create handler thread object that will be used to post operations to be
        // done on the push service thread.
        HandlerThread handlerThread = new HandlerThread("NextpeerPushService");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        // If the store in the cache directory can't be created, MemoryPersistence is used instead so
        // the service still starts.
        try {
            dataStore = new org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            NpLog.error("Could not create push service DataStore - with exception: " + e);
            dataStore = new org.eclipse.paho.client.mqttv3.persist.MemoryPersistence();
        }

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        connected = false;
    }

    @Override
    @SuppressLint("NewApi")
    public void onTaskRemoved(Intent rootIntent) {
        // disconnect only posts the close to the handler thread, so the close may still be pending
        // when stopSelf runs.
        disconnect();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        disconnect();
        // The handler thread ends once the close posted above has run
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.getLooper().quit();
            }
        });
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Action action = Action.getByName(intent.getAction());
        switch (action) {
            case START:
                start();
                break;
            case STOP:
                disconnect();
                break;
            case KEEPALIVE:
                // A failed keepalive, including one skipped because the service is not connected,
                // tears the connection down and reconnects.
                if (!sendKeepalive()) {
                    disconnect();
                    reconnect();
                }
                break;
            case RECONNECT:
                reconnect();
                break;
            default:
                NpLog.info("Starting PushService with no action\n Probably from a crash");
        }

        // If the process is killed, the system restarts the service and redelivers the last
        // intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Create intent to start the service for action of KEEPALIVE
     *
     * @return The new intent
     */
    private Intent createKeepaliveIntent() {
        Intent intent = new Intent();
        intent.setClass(this, NextpeerPushService.class);
        intent.setAction(Action.KEEPALIVE.name());

        return intent;
    }

    /**
     * Cancel keep-alive alarm
     */
    private void cancelKeepalive() {
        // Matches the alarm set in connect because both use request code 0 and the same component
        // and action.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, createKeepaliveIntent(), 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Perform a heartbeat(keep alive)
     *
     * @return True if keep-alive succeeded
     */
    private synchronized boolean sendKeepalive() {
        boolean ret = false;
        if (isConnected()) {
            try {
                ret = (null != sendKeepaliveMessage());
            } catch (Exception ex) {
                NpLog.error("Push Service - Failed to send keepalive message! " + ex);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Non-Facebook accounts lose any existing connection. Otherwise a stale alarm is cleared and a
     * reconnect is queued. keepaliveIfDue then runs before that queued attempt has run.
     */
    private synchronized void start() {
        AccountManager accountManager = AccountManager.getInstance();
        if (accountManager == null || accountManager.getAccountType() != AccountManager.AccountType.UserAccountTypeFacebook) {
            NpLog.debug("The push service is only available for Facebook users");

            // The account is not a Facebook account, so drop any existing connection.
            disconnect();
            return;
        }

        if (isConnected()) {
            keepaliveIfDue();
        } else {
            if (isKeepaliveScheduled()) {
                cancelKeepalive();
            }

            reconnect();
            keepaliveIfDue();
        }
    }

    /**
     * Closes only a connected client. clearClient sits in finally, so state is reset even when
     * closing throws.
     */
    private synchronized void disconnect() {
        // A connection attempt that is retrying ends (interrupt cuts its sleep short), and
        // reconnect no longer sees the connection being closed as connected.
        stopRequested = true;
        connected = false;
        if (null == client || !client.isConnected()) {
            handler.getLooper().getThread().interrupt();
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != client) {
                        client.disconnect();
                    }
                } catch (org.eclipse.paho.client.mqttv3.MqttException ex) {
                    NpLog.error("Push Service disconnect failed with error: " + ex);
                } finally {
                    clearClient();
                }
            }
        });
    }

    /**
     * Reconnect to the server.
     */
    private synchronized void reconnect() {
        // The attempt runs on the handler thread and may block it for a long time. Work posted
        // later, such as a disconnect, waits behind it.
        if (isConnected()) {
            return;
        }
        stopRequested = false;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // An interrupt that disconnect sent to an earlier attempt is not for this one
                Thread.interrupted();
                AccountManager accountManager = AccountManager.getInstance();
                if (accountManager == null || accountManager.getAccountType() != AccountManager.AccountType.UserAccountTypeFacebook) {
                    return;
                }

                userId = accountManager.getUserId();
                if (TextUtils.isEmpty(userId)) {
                    return;
                }

                if (null == appId) {
                    // Load the game id from the user prefs.
                    int gameId = LocalUserPrefs.getGameId();
                    // A stored game id of -999 is ignored, so appId stays null.
                    if (gameId != -999) {
                        appId = gameId;
                    }
                }

                if (null == appId) {
                    // Wait for the user profile to be fetched, then reconnect.
                    if (userSessionListener != null) {
                        userSessionListener.register();
                    }
                    return;
                }

                // At this point, we have the game id and the user id. We will try to see if we have a PSK.
                String psk = LocalUserPrefs.getPsk();
                // Without a stored PSK, no connection is attempted.
                if (psk == null) {
                    return;
                }

                assert null != userId : "userUuid can't be null";
                org.eclipse.paho.client.mqttv3.MqttConnectOptions connectOptions = new org.eclipse.paho.client.mqttv3.MqttConnectOptions();
                // The same product is used as the alarm period in milliseconds in connect. For
                // example, an accuracy of 300 gives 30000.
                int keepaliveInterval = LocalUserPrefs.getPskAccuracy() * 100;

                AuthRequest request = new AuthRequest(userId, appId);
                String json = new com.google.gson.Gson().toJson(request);

                connectOptions.setCleanSession(false);
                connectOptions.setUserName(json);
                connectOptions.setKeepAliveInterval(keepaliveInterval);

                // The first attempt does not sleep. Attempt 2 sleeps 1.75 s and attempt 3 about
                // 3.06 s. From attempt 10 on (1.75^9 ≈ 154) each sleep is capped at 150 s.
                double sleepTime = 1.0;
                String clientId = appId + ":" + userId;
                // There is no attempt limit. The loop ends once client is non-null and
                // client.isConnected() returns true, or once disconnect asks it to stop.
                for (int attempt = 1; !stopRequested && (null == client || !client.isConnected()); attempt++) {
                    try {
                        NpLog.verbose("Push Service connection attempt number " + attempt);

                        if (attempt > 1) {
                            sleepTime *= 1.75; //exponential backoff of the sleep time
                            sleepTime = Math.min(sleepTime, 150.0); //the maximum of the sleep time (sec)
                            NpLog.verbose("Push Service connection sleeping for " + sleepTime + " seconds");
                            Thread.sleep((int) (sleepTime * 1000));
                        }

                        // When no network is active, the attempt is only logged and the next pass
                        // backs off.
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        boolean isConnected = (null == activeNetwork) ? false : activeNetwork.isConnected();
                        if (isConnected) {
                            assert null != userId : "userUuid can't be null";
                            connect(connectOptions, clientId);
                        } else {
                            NpLog.verbose("Push Service tried to connect, but network was unavailable");
                        }
                    } catch (Exception e) {
                        NpLog.error("Push Service connection failed with error: " + e);
                    }
                }
            }
        });
    }

    /**
     * A new client is built on every call. connected is set only after client.connect(connectOptions)
     * returns. A repeating RTC_WAKEUP alarm then sends KEEPALIVE intents, the first one interval
     * from now. Exceptions are logged and not rethrown.
     */
    final synchronized void connect(org.eclipse.paho.client.mqttv3.MqttConnectOptions connectOptions, String clientId) {
        if (isConnected() || stopRequested) {
            return;
        }

        try {
            client = new org.eclipse.paho.client.mqttv3.MqttClient(SdkConstants.getPushServerUri(), clientId, dataStore);
            // The topic of an earlier client can't publish through this one
            keepaliveTopic = null;
            client.setCallback(this);
            client.connect(connectOptions);
            connected = true;
            NpLog.info("Push Service is connected! Client ID is " + clientId);

            int pskAccuracy = LocalUserPrefs.getPskAccuracy();
            int interval = pskAccuracy * 100;
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, createKeepaliveIntent(), 0);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + interval,
                    interval,
                    pendingIntent);
        } catch (Exception ex) {
            NpLog.error("Push service failed to create client object! " + ex);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only through intents.
        throw new UnsupportedOperationException("You cannot bind directly to the NextpeerPushService.");
    }

    @Override
    public void connectionLost(Throwable cause) {
        NpLog.error("[NextpeerPushService] Connection to server has been lost - " + cause);
        // Clearing first cancels the alarm and makes isConnected false, so reconnect does not
        // return early.
        clearClient();
        reconnect();
    }

    @Override
    public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
    }

    @Override
    public synchronized void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
        String defaultPSK = LocalUserPrefs.getPsk();
        if (messageDecoder == null || !TextUtils.equals(messageDecoder.getPushKey(), defaultPSK)) {
            try {
                messageDecoder = new PushMessageDecoder(defaultPSK);
            } catch (Exception e) {
                NpLog.error("Can't decode message! " + e);
                return;
            }
        }

        byte[] encryptedEntry = message.getPayload();
        String msg = messageDecoder.decrypt(encryptedEntry);
        PushMessage pushMessage = PushMessage.parse(msg);
        if (pushMessage.hasText()) {
            pushMessage.postNotification(this);
        }
    }

    final synchronized void clearClient() {
        // Cancelling here means no alarm keeps firing for a client that was dropped.
        cancelKeepalive();
        client = null;
        connected = false;
    }

    private synchronized boolean isConnected() {
        return (client != null && connected && client.isConnected());
    }

    /**
     * Due on the first call or once more than 60000 ms have passed. A call exactly 60000 ms after
     * the last one is not due. The timestamp is updated even when the send fails or is skipped.
     */
    private synchronized void keepaliveIfDue() {
        boolean sendKeepalive = false;
        long now = System.currentTimeMillis();
        if (lastKeepaliveMillis == 0) {
            sendKeepalive = true;
        } else if ((now - lastKeepaliveMillis) > 60000L) {
            sendKeepalive = true;
        }

        if (sendKeepalive) {
            sendKeepalive();
            lastKeepaliveMillis = now;
        }
    }

    /**
     * Throws when not connected, and sendKeepalive catches that. The topic is fetched on first use
     * and cached until connect makes a new client. A null return (no topic) counts as a failed keepalive.
     */
    private synchronized org.eclipse.paho.client.mqttv3.MqttDeliveryToken sendKeepaliveMessage() throws org.eclipse.paho.client.mqttv3.MqttException, PushServiceConnectivityException {
        if (!isConnected()) {
            throw new PushServiceConnectivityException();
        }

        org.eclipse.paho.client.mqttv3.MqttDeliveryToken publishedMessage = null;
        if (null == keepaliveTopic) {
            keepaliveTopic = client.getTopic("keepalive");
        }

        if (null == keepaliveTopic) {
            NpLog.error("Push Service - Failed to get topic for keepalive message!");
            publishedMessage = null;
        } else {
            org.eclipse.paho.client.mqttv3.MqttMessage keepAliveMessage = new org.eclipse.paho.client.mqttv3.MqttMessage(payload);
            keepAliveMessage.setQos(QualityOfService.Level0.getValue());
            publishedMessage = keepaliveTopic.publish(keepAliveMessage);
        }

        return publishedMessage;
    }

    private synchronized boolean isKeepaliveScheduled() {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this checks
        // without creating one.
        return PendingIntent.getService(this, 0, createKeepaliveIntent(), PendingIntent.FLAG_NO_CREATE) != null;
    }
}
