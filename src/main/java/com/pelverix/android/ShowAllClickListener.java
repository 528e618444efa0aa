/*
 * Handles the all-friends filter button without touching the list. It builds a plain-text share
 * made of the profile's invite message plus the game link, and starts it as an activity. When an
 * installed activity whose class name contains "facebook" can handle the share, the intent is
 * pinned to that component; otherwise the system picks a handler. A missing profile or an empty
 * invite message only logs an error.
 */
package com.pelverix.android;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

/**
 * All the players filter callback.
 */
final class ShowAllClickListener implements View.OnClickListener {
    
    final FriendsInviteFragment host;
    
    ShowAllClickListener(final FriendsInviteFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onClick(final View v) {
        
        // Dispatch click event
        AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_FILTER_ALL_DISPLAY");
        
        // Open the facebook share dialog
        final UserProfile profile = ProfileManager.getInstance().getProfile();
        if (profile == null) {
            NpLog.error("shareToFacebookFriend - could not share - user profile is null");
            
        } else {
            
            final String message = profile.settings.getMessage("invite");
            if (TextUtils.isEmpty(message) == false) {
                
                // Example: a message M and a game link L yield "M L", with a single space between
                // them.
                final String description = new StringBuilder(message).append(" ").append(profile.game.link).toString();
                
                // If a facebook activity handles the share, target it directly
                final Intent intent = new Intent()
                        .setAction(Intent.ACTION_SEND)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                        .addFlags(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, description);
                
                // Queried before any component is set, so every activity that accepts text/plain
                // sends is listed.
                final PackageManager pm = this.host.getActivity().getPackageManager();
                for (final ResolveInfo resInfo : pm.queryIntentActivities(intent, 0)) {
                    // A case-sensitive substring test on the activity class name; the first match
                    // wins and the loop stops.
                    if (resInfo.activityInfo.name.contains("facebook")) {
                        final ActivityInfo foundInfo = resInfo.activityInfo;
                        // The launcher category is added only when a match is found; otherwise the
                        // intent stays implicit.
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        final ComponentName comp = new ComponentName(foundInfo.applicationInfo.packageName, foundInfo.name);
                        intent.setComponent(comp);
                        break;
                    }
                }
                
                // Dispatch event
                AnalyticsManager.dispatch("NPA_INVITE_FB_FRIENDS_SHARE_TO_FRIENDS_DIALOG_DISPLAY");
                
                // Start the share activity
                this.host.startActivity(intent);
            
            } else {
                NpLog.error("shareToFacebookFriend - could not share - facebook share message is null");
            }
        }
    }
}
