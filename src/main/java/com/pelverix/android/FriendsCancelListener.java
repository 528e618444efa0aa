/*
 * Registered as the fragment's progress cancel listener, it reports a cancelled progress dialog to
 * the invite host as a dismissal; with no host attached, the cancel is ignored.
 */
package com.pelverix.android;

import android.content.DialogInterface;

/**
 * Invite friends dialog cancel callback.
 */
final class FriendsCancelListener implements DialogInterface.OnCancelListener {
    
    final FriendsInviteFragment host;
    
    FriendsCancelListener(final FriendsInviteFragment host) {
        this.host = host;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialog) {
        if (this.host.host != null ) {
            this.host.host.onDismissed();
        }
    }
}
