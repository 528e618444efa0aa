package com.pelverix.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Handles both push-message broadcasts and broadcasts without a message bundle, such as boot
 * completion.
 */
public class NextpeerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // This method is called when the BroadcastReceiver is receiving an Intent broadcast.
        int res = context.getPackageManager().checkPermission(android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        context.getPackageName());
        // A missing permission is only logged, and handling continues.
        if (res != PackageManager.PERMISSION_GRANTED) { // permission denied!
            Log.v("Nextpeer", "Nextpeer push service requires internet connection. Your AndroidManifest.xml file should include 'android.permission.RECEIVE_BOOT_COMPLETED' permission");
        }

        // With a bundle, the message is stored for NextpeerActivity to consume, and the app's
        // launcher activity is started.
        Bundle messageBundle = intent.getBundleExtra("Extra_Message_Bundle");

        // activate the app and notify it about the push message
        if (messageBundle != null) {
            // pass the push message in the designated pending bundle (lost if the host app has not initialized Nextpeer)
            if (Nextpeer.getInstance() != null) Nextpeer.getInstance().setPendingBundle(messageBundle);

            // launch the app's main activity
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // NEW_TASK is required to start an activity from a receiver's context.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.getApplicationContext().startActivity(launchIntent);
        } else {
            // Start the service if push is enabled
            if (Nextpeer.getInstance() != null && Nextpeer.getInstance().isPushAvailable()) {
                // Without a bundle, the push service starts only when push is available.
                NextpeerPushService.startService(context);
            }
        }
    }
}
