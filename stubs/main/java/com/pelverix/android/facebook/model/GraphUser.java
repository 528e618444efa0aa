/*
 * Stand-in: the social sign-in SDK's user, as the local stand-in's "me" request gives it.
 */
package com.pelverix.android.facebook.model;

public class GraphUser {

	private final String id;

	public GraphUser(final String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
