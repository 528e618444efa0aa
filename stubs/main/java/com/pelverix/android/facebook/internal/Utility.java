/*
 * Stand-in: the social sign-in SDK's utility. The local sign-in sets no web cookies.
 */
package com.pelverix.android.facebook.internal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public final class Utility {

	private Utility() {
	}

	/** The sign-in's web cookies; the local stand-in signs in without a web page, so there are none. */
	public static ArrayList<Map<String, Object>> getFacebookCookies(final Context context, final String expiration) {
		return null;
	}
}
