/*
 * Stand-in: the social sign-in SDK's login screen. It makes no network sign-in: it signs the local test
 * user in at once and hands back a token of the form "sct.<userId>.<random hex>", which the web API
 * stand-in accepts for that user id. The test user's id is the system property "pelverix.socialUserId"
 * (default "10001"). Backing out of it before it finishes is a cancelled sign-in.
 */
package com.pelverix.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.security.SecureRandom;

public class LoginActivity extends Activity {

	/** A local sign-in stays valid for one day. */
	private static final long LIFETIME_MS = 24L * 60 * 60 * 1000;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String userId = System.getProperty("pelverix.socialUserId", "10001");
		final byte[] nonce = new byte[8];
		new SecureRandom().nextBytes(nonce);
		final StringBuilder token = new StringBuilder("sct.").append(userId).append('.');
		for (final byte b : nonce) {
			token.append(String.format("%02x", b & 0xff));
		}
		setResult(RESULT_OK, new Intent()
				.putExtra(Session.EXTRA_TOKEN, token.toString())
				.putExtra(Session.EXTRA_EXPIRES, System.currentTimeMillis() + LIFETIME_MS)
				.putExtra(Session.EXTRA_USER_ID, userId));
		finish();
	}
}
