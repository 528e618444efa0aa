package com.pelverix.android;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The social friends of the current user, as the servers know them: all of them, and the active
 * ones (friends who play the game and can be invited to a match).
 */
final class FriendsService {

	/**
	 * One social friend.
	 */
	static final class FriendEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		/** The friend's Nextpeer user id. */
		final String id;
		final String name;
		final String thumbnailUrl;
		private final boolean active;

		FriendEntry(final String id, final String name, final String thumbnailUrl, final boolean active) {
			this.id = id;
			this.name = name;
			this.thumbnailUrl = thumbnailUrl;
			this.active = active;
		}

		/**
		 * @return true when the friend plays the game.
		 */
		final boolean isActive() {
			return active;
		}
	}

	/**
	 * Friends fetch listener.
	 */
	static interface FriendsServiceListener {
		public void onFriendsLoaded(List<FriendEntry> friends);

		public void onFetchFailed();
	}

	/**
	 * Parses the "friends" answer: {"friends":[{"userId","name","imageUrl","active":0|1}]}.
	 */
	static final class FriendsFetchCallback extends ApiCallback {
		final FriendsService owner;

		FriendsFetchCallback(final FriendsService owner) {
			this.owner = owner;
		}

		@Override
		public final void onRequestStarted(final RequestHandle handle) {
			this.owner.pendingHandle = handle;
		}

		@Override
		public final void onSuccess(final String result) {
			final ArrayList<FriendEntry> friends = new ArrayList<FriendEntry>();
			try {
				final JsonArray array = new JsonParser().parse(result).getAsJsonObject().getAsJsonArray("friends");
				for (final JsonElement element : array) {
					final JsonObject friend = element.getAsJsonObject();
					friends.add(new FriendEntry(friend.get("userId").getAsString(), friend.get("name").getAsString(),
							friend.has("imageUrl") ? friend.get("imageUrl").getAsString() : null,
							friend.has("active") && friend.get("active").getAsInt() == 1));
				}
			} catch (final RuntimeException e) {
				NpLog.error("Friends fetch failed due to JSON parse error " + e);
				this.owner.onFetched(null);
				return;
			}
			this.owner.onFetched(friends);
		}

		@Override
		public final void onFailure(final Throwable error, final ErrorType errorType) {
			NpLog.error("Friends fetch failed with error " + error);
			this.owner.onFetched(null);
		}
	}

	private static FriendsService instance = null;

	private final ArrayList<FriendsServiceListener> listeners = new ArrayList<FriendsServiceListener>();
	private List<FriendEntry> friends = null;
	RequestHandle pendingHandle = null;

	private FriendsService() {
	}

	static void init() {
		if (instance == null) {
			instance = new FriendsService();
		}
	}

	static FriendsService getInstance() {
		return instance;
	}

	final void addListener(final FriendsServiceListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	final void removeListener(final FriendsServiceListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * @return all the friends of the last fetch, or null before one.
	 */
	final List<FriendEntry> getFriends() {
		return this.friends;
	}

	/**
	 * @return the friends of the last fetch, or null before one.
	 */
	final List<FriendEntry> getCachedFriends() {
		return this.friends;
	}

	final void fetchFriends() {
		cancelRequests();
		WebServiceClient.getInstance().getFriends(new FriendsFetchCallback(this));
	}

	final void cancelRequests() {
		if (this.pendingHandle != null) {
			WebServiceClient.getInstance().cancelRequest(this.pendingHandle);
			this.pendingHandle = null;
		}
	}

	/**
	 * Forgets the friends (the social account signed out).
	 */
	final void clear() {
		cancelRequests();
		this.friends = null;
	}

	final void onFetched(final List<FriendEntry> fetched) {
		this.pendingHandle = null;
		if (fetched != null) {
			this.friends = fetched;
		}
		for (final FriendsServiceListener listener : new ArrayList<FriendsServiceListener>(this.listeners)) {
			if (fetched != null) {
				listener.onFriendsLoaded(fetched);
			} else {
				listener.onFetchFailed();
			}
		}
	}
}
