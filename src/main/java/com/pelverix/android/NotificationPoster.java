/*
 * Turns one parsed push message into a system notification. It fills the title, text and ticker
 * from the message's display map, picks a payload class by the message type code, and lets it add
 * its fields to an extras Bundle. It then builds the notification with a sound or default effects
 * and a broadcast intent carrying those extras, and posts it. Any IllegalArgumentException while
 * building is logged, and nothing is posted.
 */
package com.pelverix.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

/**
 * Runnable task that builds the notification for a push message and posts it.
 */
final class NotificationPoster implements Runnable {

    final PushMessage message;

    NotificationPoster(final PushMessage message) {
        this.message = message;
    }

    @Override
    public final void run() {
        final Context context = this.message.context;
        try {
            final Resources res = context.getResources();
            final Map<String, String> display = this.message.display;
            // Without a "title" entry the application name string is used.
            this.message.title = BundleUtils.getString(display, "title", res.getString(R.string.np__application_name));
            this.message.text = BundleUtils.getString(display, "text", null);
            // The ticker falls back to the text, which may itself be null.
            this.message.ticker = BundleUtils.getString(display, "ticker", this.message.text);
            this.message.context = context;

            // Codes with no matching constant map to NPPushMessageTypeUnknown, which falls to the
            // default branch below.
            final PushMessageType messageType = PushMessageType.fromCode(this.message.messageType);
            final PushMessageHandler handler;
            switch (messageType) {

                case NPPushMessageTypeTournamentResult:
                    handler = new TournamentResultPayload(this.message);
                    break;

                case NPPushMessageTypeScoreUpdate:
                    handler = new ScoreUpdatePayload(this.message);
                    break;

                case NPPushMessageTypeMatchInvite:
                    handler = new MatchInvitePayload(this.message);
                    break;

                case NPPushMessageTypeMatchWillExpire:
                    handler = new MatchWillExpirePayload(this.message);
                    break;

                case NPPushMessageTypeMatchExpired:
                    handler = new MatchExpiredPayload(this.message);
                    break;

                // The exception is caught below, so an unknown type is logged and no notification
                // is posted. A NumberFormatException from a payload constructor takes the same
                // path.
                default:
                    throw new IllegalArgumentException("Unknown push message type");

            }

            this.message.extras = new Bundle();
            // The raw type code goes in first, so the broadcast receiver gets both "type" and the
            // payload's "matchId".
            this.message.extras.putInt("type", this.message.messageType);
            handler.handle(this.message.extras);

            this.message.builder = new NotificationCompat.Builder(this.message.context).setSmallIcon(R.drawable.np__ic_push_notification)
                    .setContentTitle(this.message.title).setContentText(this.message.text).setTicker(this.message.ticker).setAutoCancel(true);

            final DeviceInfo deviceInfo = DeviceInfo.getInstance();
            final int soundResId = R.raw.np__incoming_push_message;
            final String packageName = deviceInfo.getPackageName();

            // Prepare the selected sound resource to be set as the notification sound
            Uri soundResUri = null;
            if (!TextUtils.isEmpty(packageName) && soundResId != 0) {
                soundResUri = Uri.parse("android.resource://" + packageName + File.separator + soundResId);
            }

            // Set notification sound
            if (soundResUri != null) {
                this.message.builder.setSound(soundResUri);
            } else {
                // Without a sound URI the notification uses the default vibration and lights
                // instead.
                this.message.builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            }

            final Intent intent = new Intent(this.message.context, NextpeerBroadcastReceiver.class);
            intent.putExtra("Extra_Message_Bundle", this.message.extras);
            // A random request code keeps this PendingIntent distinct from earlier ones. Otherwise
            // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's intent.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this.message.context, (int) (Math.random() * Integer.MAX_VALUE), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            this.message.builder.setContentIntent(pendingIntent);
        } catch (final IllegalArgumentException exception) {
            NpLog.error("Push Service - failed to create notification from unknown message type - " + exception);
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) this.message.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id makes each message a new notification rather than replacing the last one.
        notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), this.message.builder.getNotification());
    }

}
