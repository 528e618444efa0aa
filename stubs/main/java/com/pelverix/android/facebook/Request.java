/*
 * Stand-in: the social sign-in SDK's graph request. No network: a "me" request answers with the user
 * that the local sign-in (LoginActivity) put into the session.
 */
package com.pelverix.android.facebook;

import android.os.Handler;
import android.os.Looper;

import com.pelverix.android.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(final Session session, final GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Answers on the main thread, after the caller returns. */
	public final void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(new GraphUser(session.getUserId()), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new Response.Error("The session is not open")));
				}
			}
		});
	}
}
