/*
 * Finishes a Facebook login by turning the result of a Graph user request into either a login or a
 * login failure, both reported to the owner of the broker passed in at construction.
 */
package com.pelverix.android;

import android.text.TextUtils;

import com.pelverix.android.facebook.Request;
import com.pelverix.android.facebook.Response;
import com.pelverix.android.facebook.Session;
import com.pelverix.android.facebook.model.GraphUser;

final class FacebookUserCallback implements Request.GraphUserCallback {

    final FacebookSupport.BrokerCallbacks broker;

    FacebookUserCallback(final FacebookSupport.BrokerCallbacks broker) {
        this.broker = broker;
    }

    @Override
    public final void onCompleted(final GraphUser graphUser, final Response response) {
        // If the response is successful
        if (null == response.getError()) {
            // The token is read from the active session, not from the response. A missing session
            // or an empty token fails the login before the user id is checked.
            final Session fbSession = Session.getActiveSession();
            final String access_token = fbSession != null ? fbSession.getAccessToken() : null;
            if (TextUtils.isEmpty(access_token)) {
                NpLog.error("NPFBUserLoginBroker - Could not extract access token after request");
                broker.owner.onLoginFailed();
                return;
            }

            // A null user or an empty id also fails the login. owner.login runs only when both the
            // token and the id are present.
            final String userId = graphUser != null ? graphUser.getId() : null;
            if (TextUtils.isEmpty(userId)) {
                NpLog.error("NPFBUserLoginBroker - Could not extract facebook user id after request");
                broker.owner.onLoginFailed();
                return;
            }

            broker.owner.login(userId, access_token);
        } else {
            NpLog.error("NPFBUserLoginBroker - Could not extract current user details with error: " + response.getError().getErrorMessage());
            broker.owner.onLoginFailed();
        }
    }

}
