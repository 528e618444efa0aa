/*
 * Stand-in: the game's web API server (HTTP on 127.0.0.1), for tests and local runs.
 * It answers the endpoints the client posts to, from state it keeps in memory: it registers users,
 * issues session tokens and push keys, checks the token on each call, stores names and avatars,
 * the customize stage each user's device showed last (and answers with the next one for a guest),
 * serves the tournaments it is configured with, creates, lists, archives and forfeits matches,
 * answers signon with the room server's address, lists social friends, and keeps the analytics
 * events, launch reports and screenshots it receives. Every answer is the envelope the client reads:
 * {"status":N,"data":{...}}; N is 0 (ok), 1 (error), 2 (sign in again) or 3 (package mismatch).
 */
package com.pelverix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WebApiStub {
	public static final int OK = 0, ERROR = 1, SIGN_IN_AGAIN = 2, PACKAGE_MISMATCH = 3;
	public static final int AVATAR_COUNT = 6;
	static final int[] AVATAR_COLORS = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA, 0xFB8C00 };
	/** The client's customize stages (ConnectionStage), by value. */
	static final String[] STAGES = { "NONE", "INIT", "FIRST_INTERACTION", "TOURNAMENT_RESULTS" };

	/** A registered user. */
	public static final class User {
		public final String uuid;
		public volatile String token;
		public final String psk;
		/** The name given at registration; the user is asked for a name while it has this one. */
		public final String registeredName;
		public volatile String name;
		public volatile String imageUrl;
		public volatile int avatarPosition;
		public volatile String socialId;
		public volatile String socialToken;
		public volatile String socialTokenExpiry;
		/** The customize stage (a STAGES index) the user's device showed last. */
		public volatile int customizeStage;

		User(String uuid, String token, String psk, String name) {
			this.uuid = uuid;
			this.token = token;
			this.psk = psk;
			this.registeredName = name;
			this.name = name;
		}
	}

	/** A match between friends. */
	public static final class Match {
		public final int id;
		public final String tournament;
		public final String creator;
		public final int limit;
		public final long endsAt;
		/** Player uuid to player status (1 created, 2 invited, 5 quit, 7 archived). */
		public final Map<String, Integer> players = new LinkedHashMap<String, Integer>();
		/** The final score of each player who played the match. */
		public final Map<String, Integer> scores = new LinkedHashMap<String, Integer>();

		Match(int id, String tournament, String creator, int limit, long endsAt) {
			this.id = id;
			this.tournament = tournament;
			this.creator = creator;
			this.limit = limit;
			this.endsAt = endsAt;
		}
	}

	/** Seconds a new match stays open. */
	public volatile int matchSeconds = 24 * 3600;
	/** The package name each game key belongs to; a request from another package is refused. */
	public final Map<String, String> gamePackages = Collections.synchronizedMap(new HashMap<String, String>());
	public final Map<String, User> users = Collections.synchronizedMap(new LinkedHashMap<String, User>());
	public final Map<Integer, Match> matches = Collections.synchronizedMap(new LinkedHashMap<Integer, Match>());
	/** "event" field values of the analytics requests, in arrival order. */
	public final List<String> analyticsEvents = new CopyOnWriteArrayList<String>();
	/** User uuids of the launch (open-dashboard) reports. */
	public final List<String> launchReports = new CopyOnWriteArrayList<String>();
	/** The screenshots (PNG bytes) the screen tests uploaded. */
	public final List<byte[]> screenshots = new CopyOnWriteArrayList<byte[]>();
	/** The answer to the screenshot check (takeScreenshot). */
	public volatile boolean takeScreenshot = true;
	/** While set, the screenshot check answers with an error. */
	public volatile boolean screenCheckFails;
	/** The parameters of each screenshot check and of each screen test, in arrival order. */
	public final List<Map<String, String>> screenChecks = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> screenTests = new CopyOnWriteArrayList<Map<String, String>>();
	/** Seconds before a match ends that its players are told it is about to expire. */
	public volatile int expiryWarningSeconds = 3600;
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "WebApiStub-timers");
			thread.setDaemon(true);
			return thread;
		}
	});

	private final int requestedPort;
	private final RoomServerStub room;
	private final PushBrokerStub push;
	private final List<JsonObject> tournaments = new CopyOnWriteArrayList<JsonObject>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private int nextMatchId = 1;
	private int nextUser = 1;

	public WebApiStub(int port, RoomServerStub room, PushBrokerStub push) {
		this.requestedPort = port;
		this.room = room;
		this.push = push;
		addTournament("NPT_QUICK", "Quick Race", 1, 60);
		// A match played in the room server gives its scores and result pushes
		room.matchListener = new RoomServerStub.MatchListener() {
			public void matchPlayed(int matchId, String userId, int score) {
				matchScore(matchId, userId, score);
			}
		};
	}

	/** Adds a tournament the profile lists (typeId 1 random, 2 friends, 3 game controlled). */
	public void addTournament(String publicId, String name, int typeId, int timeLimit) {
		addTournament(publicId, name, typeId, timeLimit, 0);
	}

	/** Adds a tournament whose rooms start with limit players (0 = two). */
	public void addTournament(String publicId, String name, int typeId, int timeLimit, int limit) {
		JsonObject t = new JsonObject();
		t.addProperty("name", name);
		t.addProperty("desc", name + " tournament");
		t.addProperty("imageUrl", "tournaments/" + publicId + ".png");
		t.addProperty("publicId", publicId);
		t.addProperty("privateId", "p-" + publicId);
		t.addProperty("timeLimit", timeLimit);
		t.addProperty("typeId", typeId);
		t.addProperty("limit", limit);
		tournaments.add(t);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 50);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
		timers.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	/** Signs a user out of every device: the next call with the old token must sign in again. */
	public void expireSession(String uuid) {
		User user = users.get(uuid);
		if (user != null) {
			user.token = newHex(32);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		if ("GET".equals(exchange.getRequestMethod())) {
			if (path.startsWith("avatars/") && path.endsWith(".png")) {
				serveAvatarImage(exchange, path);
			} else if (path.startsWith("ui/")) {
				serveUiPage(exchange, path);
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		Map<String, String> form = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form, files);
		} else {
			parseForm(new String(body, StandardCharsets.UTF_8), form);
		}
		if ("analytics".equals(path)) {
			analyticsEvents.add(String.valueOf(form.get("event")));
			send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JsonObject data = new JsonObject();
		int status = answer(path, form, files, data);
		if (status < 0) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		JsonObject envelope = new JsonObject();
		envelope.addProperty("status", status);
		envelope.add("data", data);
		send(exchange, 200, "application/json", envelope.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Fills data and returns the envelope status (-1 = unknown action). */
	private synchronized int answer(String action, Map<String, String> form, Map<String, byte[]> files, JsonObject data) {
		String expectedPackage = gamePackages.get(form.get("productKey"));
		if (form.get("productKey") == null || (expectedPackage != null && !expectedPackage.equals(form.get("package")))) {
			return PACKAGE_MISMATCH;
		}
		if ("init".equals(action)) {
			JsonObject settings = new JsonObject();
			settings.addProperty("performAutoRegister", 1);
			data.add("settings", settings);
			return OK;
		}
		User user = users.get(form.get("userId"));
		boolean signedIn = user != null && user.token.equals(form.get("sessionToken"));
		if ("register".equals(action)) {
			return register(form, signedIn ? user : null, data);
		}
		if (!signedIn) {
			return SIGN_IN_AGAIN;
		}
		if ("entrypoint".equals(action)) {
			if (form.get("username") != null) {
				user.name = form.get("username");
			}
			if (form.get("avatarUrl") != null) {
				user.imageUrl = form.get("avatarUrl");
				user.avatarPosition = -1;
				for (int i = 0; i < AVATAR_COUNT; i++) {
					if (avatarUrl(i + 1).equals(user.imageUrl)) {
						user.avatarPosition = i;
					}
				}
			}
			if (form.get("customizeDisplayLocation") != null) {
				user.customizeStage = parseInt(form.get("customizeDisplayLocation"));
			}
			profile(user, data);
		} else if ("updatedetails".equals(action)) {
			String name = form.get("name");
			if (name == null || name.trim().isEmpty()) {
				return ERROR;
			}
			user.name = name.trim();
		} else if ("avatars/list-avatars".equals(action)) {
			JsonArray avatars = new JsonArray();
			for (int i = 0; i < AVATAR_COUNT; i++) {
				JsonObject avatar = new JsonObject();
				avatar.addProperty("id", i + 1);
				avatar.addProperty("type", 1);
				avatar.addProperty("url", avatarUrl(i + 1));
				avatars.add(avatar);
			}
			data.add("avatars", avatars);
			data.addProperty("selectedAvatar", user.avatarPosition);
		} else if ("avatars/set-avatar".equals(action)) {
			int id = parseInt(form.get("id"));
			if (id < 1 || id > AVATAR_COUNT) {
				return ERROR;
			}
			user.avatarPosition = id - 1;
			user.imageUrl = avatarUrl(id);
		} else if ("signout".equals(action)) {
			user.token = newHex(32);
		} else if ("log/open-dashboard".equals(action)) {
			launchReports.add(user.uuid);
		} else if ("updatesocialtoken".equals(action)) {
			if (form.get("renewedSocialToken") == null) {
				return ERROR;
			}
			user.socialToken = form.get("renewedSocialToken");
			user.socialTokenExpiry = form.get("renewedSocialTokenExpDate");
		} else if ("friends".equals(action)) {
			if (user.socialId == null) {
				return ERROR;
			}
			JsonArray friends = new JsonArray();
			for (User other : users.values()) {
				if (other != user && other.socialId != null) {
					JsonObject friend = new JsonObject();
					friend.addProperty("userId", other.uuid);
					friend.addProperty("name", other.name);
					friend.addProperty("imageUrl", other.imageUrl);
					friend.addProperty("active", 1);
					friends.add(friend);
				}
			}
			data.add("friends", friends);
		} else if ("creatematch".equals(action)) {
			return createMatch(user, form, data);
		} else if ("match/archive".equals(action) || "match/forfeit".equals(action)) {
			Match match = matches.get(parseInt(form.get("matchId")));
			if (match == null || !match.players.containsKey(user.uuid)) {
				return ERROR;
			}
			match.players.put(user.uuid, action.endsWith("archive") ? 7 : 5);
		} else if ("signon".equals(action)) {
			if (form.get("matchId") != null) {
				Match match = matches.get(parseInt(form.get("matchId")));
				if (match == null || !match.players.containsKey(user.uuid) || match.endsAt < System.currentTimeMillis()) {
					return ERROR;
				}
			} else if (findTournament(form.get("tournament")) == null) {
				return ERROR;
			}
			room.setPlayer(user.uuid, user.name, user.imageUrl);
			JsonObject result = new JsonObject();
			result.addProperty("address", "127.0.0.1");
			result.addProperty("port", room.getTcpPort());
			data.add("result", result);
		} else if ("android/sccheck".equals(action)) {
			screenChecks.add(form);
			if (screenCheckFails) {
				return ERROR;
			}
			// a device whose last screen test crashed is not asked again
			data.addProperty("takeScreenshot", takeScreenshot && !"1".equals(form.get("hasCrashedBefore")) ? 1 : 0);
		} else if ("android/sctest".equals(action)) {
			screenTests.add(form);
			if (files.containsKey("screenshot")) {
				screenshots.add(files.get("screenshot"));
			}
		} else {
			return -1;
		}
		return OK;
	}

	private int register(Map<String, String> form, User caller, JsonObject data) {
		String socialId = form.get("socialId");
		if (socialId == null) {
			User user = newUser();
			data.addProperty("isNew", 1);
			data.addProperty("userUuid", user.uuid);
			data.addProperty("sessionToken", user.token);
			return OK;
		}
		String socialToken = form.get("socialToken");
		if (socialToken == null || !socialToken.startsWith("sct." + socialId + ".")) {
			return ERROR;
		}
		User user = null;
		for (User known : users.values()) {
			if (socialId.equals(known.socialId)) {
				user = known;
			}
		}
		if (user == null) {
			user = caller != null ? caller : newUser();
			user.socialId = socialId;
		}
		user.socialToken = socialToken;
		user.token = newHex(32);
		data.addProperty("userUuid", user.uuid);
		data.addProperty("sessionToken", user.token);
		return OK;
	}

	private User newUser() {
		User user = new User(newHex(16), newHex(32), newHex(48), "Guest" + nextUser++);
		user.imageUrl = avatarUrl(1);
		users.put(user.uuid, user);
		return user;
	}

	private int createMatch(User user, Map<String, String> form, JsonObject data) {
		JsonObject tournament = findTournament(form.get("tournament"));
		String invitees = form.get("invitees");
		if (tournament == null || invitees == null || invitees.isEmpty()) {
			return ERROR;
		}
		Match match = new Match(nextMatchId++, form.get("tournament"), user.uuid, Math.max(0, parseInt(form.get("matchLimit"))),
				System.currentTimeMillis() + matchSeconds * 1000L);
		match.players.put(user.uuid, 1);
		for (String invitee : invitees.split(",")) {
			if (!users.containsKey(invitee)) {
				return ERROR;
			}
			match.players.put(invitee, 2);
		}
		matches.put(match.id, match);
		scheduleExpiry(match);
		for (String invitee : match.players.keySet()) {
			if (!invitee.equals(user.uuid)) {
				pushToPlayer(invitee, 11, user.name + " invited you to " + tournament.get("name").getAsString(), match);
			}
		}
		data.addProperty("matchId", match.id);
		return OK;
	}

	// ---- The pushes that a match's state causes (the invite is sent by createMatch) ----

	/** A player's final score in a match: the other players hear of it, and all of them get the result once everyone played. */
	public synchronized void matchScore(int matchId, String userUuid, int score) {
		Match match = matches.get(matchId);
		User player = users.get(userUuid);
		if (match == null || player == null || !match.players.containsKey(userUuid)) {
			return;
		}
		match.scores.put(userUuid, score);
		for (String uuid : activePlayers(match)) {
			if (!uuid.equals(userUuid)) {
				pushToPlayer(uuid, 31, player.name + " scored " + score, match);
			}
		}
		if (match.scores.keySet().containsAll(activePlayers(match))) {
			String winner = null;
			for (Map.Entry<String, Integer> entry : match.scores.entrySet()) {
				if (winner == null || entry.getValue() > match.scores.get(winner)) {
					winner = entry.getKey();
				}
			}
			for (String uuid : activePlayers(match)) {
				pushToPlayer(uuid, 41, users.get(winner).name + " won the match", match);
			}
		}
	}

	private void scheduleExpiry(final Match match) {
		long left = match.endsAt - System.currentTimeMillis();
		timers.schedule(new Runnable() {
			public void run() {
				matchExpiring(match, 21, "The match is about to expire");
			}
		}, Math.max(0, left - expiryWarningSeconds * 1000L), TimeUnit.MILLISECONDS);
		timers.schedule(new Runnable() {
			public void run() {
				matchExpiring(match, 22, "The match has expired");
			}
		}, Math.max(0, left), TimeUnit.MILLISECONDS);
	}

	/** The players who have not played the match yet hear that it is about to expire, or has. */
	private synchronized void matchExpiring(Match match, int type, String text) {
		if (matches.get(match.id) != match) {
			return;
		}
		for (String uuid : activePlayers(match)) {
			if (!match.scores.containsKey(uuid)) {
				pushToPlayer(uuid, type, text, match);
			}
		}
	}

	/** The players still in the match (not quit, not archived). */
	private List<String> activePlayers(Match match) {
		List<String> active = new ArrayList<String>();
		for (Map.Entry<String, Integer> entry : match.players.entrySet()) {
			if (entry.getValue() != 5 && entry.getValue() != 7) {
				active.add(entry.getKey());
			}
		}
		return active;
	}

	private void pushToPlayer(String uuid, int type, String text, Match match) {
		User user = users.get(uuid);
		if (user == null) {
			return;
		}
		JsonObject display = new JsonObject();
		display.addProperty("text", text);
		JsonObject properties = new JsonObject();
		properties.addProperty("matchId", String.valueOf(match.id));
		JsonObject message = new JsonObject();
		message.addProperty("type", type);
		message.add("display", display);
		message.add("properties", properties);
		push.push(uuid, user.psk, message.toString());
	}

	private void profile(User user, JsonObject data) {
		JsonObject player = new JsonObject();
		player.addProperty("userId", user.uuid);
		player.addProperty("name", user.name);
		player.addProperty("imageUrl", user.imageUrl);
		player.addProperty("facebookUser", user.socialId != null);
		data.add("player", player);
		JsonArray list = new JsonArray();
		for (JsonObject tournament : tournaments) {
			list.add(tournament);
		}
		data.add("tournaments", list);
		JsonArray current = new JsonArray();
		long now = System.currentTimeMillis();
		for (Match match : matches.values()) {
			Integer own = match.players.get(user.uuid);
			if (own == null || own == 5 || own == 7) {
				continue;
			}
			JsonObject m = new JsonObject();
			m.addProperty("creator", match.creator);
			m.addProperty("matchId", match.id);
			m.addProperty("secondsLeft", Math.max(0, (match.endsAt - now) / 1000));
			m.addProperty("status", match.endsAt > now ? 1 : 3);
			m.addProperty("tournamentId", match.tournament);
			m.addProperty("limit", match.limit);
			JsonArray players = new JsonArray();
			for (Map.Entry<String, Integer> entry : match.players.entrySet()) {
				User other = users.get(entry.getKey());
				JsonObject p = new JsonObject();
				p.addProperty("userId", other.uuid);
				p.addProperty("name", other.name);
				p.addProperty("imageUrl", other.imageUrl);
				p.addProperty("recording", 0);
				Integer score = match.scores.get(other.uuid);
				p.addProperty("score", score != null ? score : -999);
				// 4: played, for a player still in the match (created or invited)
				p.addProperty("status", score != null && entry.getValue() <= 2 ? 4 : entry.getValue());
				players.add(p);
			}
			m.add("players", players);
			current.add(m);
		}
		data.add("currentMatches", current);
		JsonObject settings = new JsonObject();
		settings.addProperty("lastUserState", STAGES[user.customizeStage]);
		// a guest goes through the stages in turn, once each
		boolean staged = user.socialId == null && user.customizeStage + 1 < STAGES.length;
		settings.addProperty("newUserState", staged ? STAGES[user.customizeStage + 1] : "NONE");
		settings.addProperty("pskAccuracy", 50);
		settings.addProperty("maxInvites", 5);
		JsonObject messages = new JsonObject();
		messages.addProperty("invite", "Come and play with me!");
		settings.add("messages", messages);
		data.add("settings", settings);
		JsonObject game = new JsonObject();
		game.addProperty("id", 1);
		game.addProperty("link", getBaseUrl() + "game");
		data.add("game", game);
		JsonObject limits = new JsonObject();
		limits.addProperty("minSendIntervalMs", 1);
		limits.addProperty("packetRateLimit", 20);
		limits.addProperty("maxPacketBytes", 1024);
		limits.addProperty("unreliableRateLimit", 0);
		data.add("limits", limits);
		JsonObject peerSection = new JsonObject();
		peerSection.addProperty("cookies", "visit=" + newHex(16));
		peerSection.addProperty("psk", user.psk);
		peerSection.addProperty("logMessage", "Signed in as " + user.name);
		peerSection.addProperty("promptName", user.name.equals(user.registeredName));
		peerSection.addProperty("promptTryPlay", user.socialId == null);
		peerSection.add("primaryItems", new JsonArray());
		peerSection.add("secondaryItems", new JsonArray());
		JsonArray serverUrls = new JsonArray();
		JsonObject news = new JsonObject();
		news.addProperty("title", "News");
		news.addProperty("url", getBaseUrl() + "ui/page/news");
		news.addProperty("analyticsName", "NPA_NEWS");
		news.addProperty("backgroundColor", 0xFF1E88E5);
		news.addProperty("textColor", 0xFFFFFFFF);
		serverUrls.add(news);
		peerSection.add("serverUrls", serverUrls);
		JsonArray entries = new JsonArray();
		JsonObject help = new JsonObject();
		help.addProperty("position", 1);
		help.addProperty("title", "Help");
		help.addProperty("url", getBaseUrl() + "ui/page/help");
		help.addProperty("eventName", "NPA_HELP");
		entries.add(help);
		peerSection.add("entries", entries);
		data.add("peerSection", peerSection);
	}

	// ---- The web dialogs' pages (customize page, server-URL pages) ----

	/**
	 * Plain HTML pages. Their links send messages to the client's web dialog as
	 * "npmessage://ACTION?key=value": socialSignIn (network), login (userId, sessionToken),
	 * launchDashboard, close; the client answers by calling the page's npOnMessage(action, params).
	 */
	private void serveUiPage(HttpExchange exchange, String path) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		parseForm(String.valueOf(exchange.getRequestURI().getRawQuery()), query);
		StringBuilder html = new StringBuilder("<html><head><script>\n"
				+ "function npOnMessage(action, params) { document.getElementById('status').textContent = action + ' ' + params.result; }\n"
				+ "</script></head><body>\n");
		if ("ui/customize/customize".equals(path)) {
			User user = users.get(query.get("i"));
			boolean signedIn = user != null && user.token.equals(query.get("s"));
			html.append("<h1>").append(signedIn ? escape(user.name) : "Welcome").append("</h1>\n");
			if (parseInt(query.get("sc")) > 0) {
				html.append("<p><a id=\"socialSignIn\" href=\"npmessage://socialSignIn?network=1\">Sign in with your social account</a></p>\n");
			}
			if (signedIn) {
				html.append("<p><a id=\"login\" href=\"npmessage://login?userId=").append(user.uuid)
						.append("&amp;sessionToken=").append(user.token).append("\">Continue as ").append(escape(user.name)).append("</a></p>\n");
			}
			html.append("<p><a id=\"launchDashboard\" href=\"npmessage://launchDashboard\">Open the dashboard</a></p>\n");
		} else if (path.startsWith("ui/page/")) {
			html.append("<h1>").append(escape(path.substring("ui/page/".length()))).append("</h1>\n");
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		html.append("<p><a id=\"close\" href=\"npmessage://close\">Close</a></p>\n<p id=\"status\"></p>\n</body></html>\n");
		send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private JsonObject findTournament(String publicId) {
		for (JsonObject tournament : tournaments) {
			if (tournament.get("publicId").getAsString().equals(publicId)) {
				return tournament;
			}
		}
		return null;
	}

	private String avatarUrl(int id) {
		return getBaseUrl() + "avatars/" + id + ".png";
	}

	/** A solid square in the avatar's colour. */
	private void serveAvatarImage(HttpExchange exchange, String path) throws IOException {
		int id = parseInt(path.substring("avatars/".length(), path.length() - 4));
		if (id < 1 || id > AVATAR_COUNT) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) {
				image.setRGB(x, y, AVATAR_COLORS[id - 1]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private String newHex(int length) {
		StringBuilder hex = new StringBuilder();
		while (hex.length() < length) {
			hex.append(Integer.toHexString(random.nextInt(16)));
		}
		return hex.toString();
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static void parseForm(String body, Map<String, String> form) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** Text parts go to form, parts with a file name to files. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : text.split(Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				files.put(name.group(1), bytes);
			} else {
				form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
