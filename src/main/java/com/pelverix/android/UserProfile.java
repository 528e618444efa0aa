package com.pelverix.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The profile the entrypoint request returns: the current player, the game's tournaments, the
 * player's current matches, settings, limits and the peer section. Gson fills it from the JSON
 * keys named as the fields.
 */
final class UserProfile {
	PlayerInfo player;
	ArrayList<Tournament> tournaments;
	ArrayList<TournamentMatch> currentMatches;
	Settings settings;
	Game game;
	Limits limits;
	PeerSection peerSection;

	/** Set by invalidate: the next fetch goes to the server. */
	private transient boolean stale = false;

	/**
	 * The current player.
	 */
	static final class PlayerInfo {
		String userId;
		String name;
		String imageUrl;
		boolean facebookUser;

		public final String getName() {
			return this.name;
		}

		public final String getImageUrl() {
			return this.imageUrl;
		}

		public final String getThumbnailUrl() {
			return this.imageUrl;
		}

		public final boolean isFacebookUser() {
			return this.facebookUser;
		}
	}

	static final class Settings {
		ConnectionStage lastUserState;
		ConnectionStage newUserState;
		int pskAccuracy;
		int maxInvites;
		Map<String, String> messages;

		public final String getMessage(final String key) {
			return this.messages != null ? this.messages.get(key) : null;
		}
	}

	static final class Game {
		int id;
		String link;
	}

	static final class Limits {
		long minSendIntervalMs;
		int packetRateLimit;
		int maxPacketBytes;
		int unreliableRateLimit;
	}

	static final class PeerSection {
		String cookies;
		String psk;
		String logMessage;
		ProfileGroupItem[] primaryItems;
		ProfileGroupItem[] secondaryItems;
		ServerUrl[] serverUrls;
		boolean promptName;
		boolean promptTryPlay;
		List<PeerEntry> entries;

		public final String getPsk() {
			return this.psk;
		}

		public final String getLogMessage() {
			return this.logMessage;
		}

		public final ProfileGroupItem[] getPrimaryItems() {
			return this.primaryItems;
		}

		public final ProfileGroupItem[] getSecondaryItems() {
			return this.secondaryItems;
		}

		public final ServerUrl[] getServerUrls() {
			return this.serverUrls;
		}

		public final List<PeerEntry> getEntries() {
			return this.entries;
		}

		public final boolean shouldPromptName() {
			return this.promptName;
		}

		/** The prompt is shown once. */
		public final void consumeNamePrompt() {
			this.promptName = false;
		}

		public final boolean shouldPromptTryPlay() {
			return this.promptTryPlay;
		}

		public final void consumeTryPlayPrompt() {
			this.promptTryPlay = false;
		}

		static final class ProfileGroupItem {
			int order;

			public final int getOrder() {
				return this.order;
			}
		}

		/**
		 * A web page the home screen offers as a button.
		 */
		static final class ServerUrl {
			String title;
			String url;
			String analyticsName;
			int backgroundColor;
			int textColor;

			public final String getTitle() {
				return this.title;
			}

			public final String getUrl() {
				return this.url;
			}

			public final String getAnalyticsName() {
				return this.analyticsName;
			}

			public final int getBackgroundColor() {
				return this.backgroundColor;
			}

			public final int getTextColor() {
				return this.textColor;
			}
		}

		/**
		 * An entry of the settings menu: a titled web page and the analytics event of its click.
		 */
		static final class PeerEntry {
			int position;
			String title;
			String url;
			String eventName;

			public final int getPosition() {
				return this.position;
			}

			public final String getTitle() {
				return this.title;
			}

			public final String getUrl() {
				return this.url;
			}

			public final String getEventName() {
				return this.eventName;
			}
		}
	}

	/**
	 * Every part that the callers read without a check must be present.
	 */
	final boolean isValid() {
		return this.player != null && this.player.userId != null && this.tournaments != null && this.currentMatches != null
				&& this.settings != null && this.settings.lastUserState != null && this.settings.newUserState != null && this.game != null && this.limits != null && this.peerSection != null
				&& this.peerSection.primaryItems != null && this.peerSection.secondaryItems != null
				&& this.peerSection.serverUrls != null && this.peerSection.entries != null;
	}

	final boolean needsProfileUpdate() {
		return this.stale;
	}

	/**
	 * Marks the profile stale so that the next fetch asks the server. The data stays readable.
	 */
	final void invalidate() {
		this.stale = true;
	}

	final void setName(final String name) {
		this.player.name = name;
	}

	final void setAvatarUrl(final String avatarUrl) {
		this.player.imageUrl = avatarUrl;
	}

	/**
	 * The valid tournaments that the host's listener supports, or null when there are none.
	 */
	final ArrayList<Tournament> getTournaments() {
		final ArrayList<Tournament> supported = new ArrayList<Tournament>();
		final NextpeerListener listener = Nextpeer.getInstance() != null ? Nextpeer.getInstance().getListener() : null;
		for (final Tournament tournament : this.tournaments) {
			if (tournament.isValid() && listener != null && listener.onSupportsTournament(tournament.getPublicId())) {
				supported.add(tournament);
			}
		}
		return supported.isEmpty() ? null : supported;
	}

	final Tournament getTournament(final String publicId) {
		for (final Tournament tournament : this.tournaments) {
			if (tournament.getPublicId().equals(publicId)) {
				return tournament;
			}
		}
		return null;
	}

	final TournamentMatch getMatchById(final int matchId) {
		for (final TournamentMatch match : this.currentMatches) {
			if (match.matchId == matchId) {
				return match;
			}
		}
		return null;
	}

	final void addMatch(final TournamentMatch match) {
		this.currentMatches.add(match);
	}

	final void removeMatch(final int matchId) {
		final TournamentMatch match = getMatchById(matchId);
		if (match != null) {
			this.currentMatches.remove(match);
		}
	}
}
