/*
 * Stand-in: the game's room server (TCP and UDP on 127.0.0.1), for tests and local runs.
 * It speaks the wire format the client reads and writes (52-byte header, tagged values, events)
 * with its own small codec. It keeps rooms of the players that join (by tournament, or by match),
 * starts a room's tournament when enough players joined (a match: when a player asks to play now),
 * relays scores, custom data and UDP buffers between the players of a room, fires synchronized
 * events, and ends the tournament at its time limit or once every player ended or left; it then
 * waits for the final score that each player still playing sends in answer, and sends the ranks
 * by the final scores. The HMAC of client messages is not checked.
 */
package com.pelverix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class RoomServerStub {

	// Message types and event codes of the wire format
	static final int EVENT = 2, CUSTOM = 3, ROOM_UPDATE = 5, ROOM_DETAILS = 6, ROOM_JOIN = 7, UPDATE_SCORE = 8,
			OVER_WITH_RANKS = 9, MATCH_JOIN = 12, CONNECT = 13, RECORDING_CONTROL = 14;
	static final int EV_START = 1, EV_LEAVE = 2, EV_PRE_START = 7, EV_FINAL_RANKS = 13, EV_USER_DIED = 14, EV_PULSE = 23,
			EV_SHOW_PLAY_NOW = 25, EV_PLAY_NOW = 26, EV_STATUS_REQUEST = 27, EV_STATUS = 28, EV_REGISTER_SYNC = 30,
			EV_SYNC_FIRED = 31, EV_HEARTBEAT = 99;
	static final int MAGIC = 279992, HEADER_SIZE = 52;
	/** Milliseconds the end waits for a player's final score before ranking without it. */
	static final int FINAL_SCORE_WAIT_MS = 3000;

	/** Told each player's final score when a match room ends (the web API stand-in keeps it and pushes it). */
	public interface MatchListener {
		void matchPlayed(int matchId, String userId, int score);
	}

	public volatile MatchListener matchListener;

	/** Seconds a tournament lasts (sent in the start event); 0 = no time limit. */
	public volatile int tournamentSeconds = 60;

	/**
	 * Seconds a random room waits for players after its first join (announced with the
	 * pre-tournament timer event), then starts with whoever is there; 0 = wait for a second player.
	 */
	public volatile int lobbySeconds = 0;

	private final int requestedTcpPort;
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile boolean running;
	private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
	private final Random random = new Random();
	private final Map<String, Room> openRooms = new HashMap<String, Room>();
	private final Map<String, Peer> peers = new ConcurrentHashMap<String, Peer>();
	private final Map<String, String[]> profiles = new ConcurrentHashMap<String, String[]>();
	private final List<String> recordingControls = new ArrayList<String>();
	private int roomCount;

	/** 0 = an ephemeral port; UDP listens on the TCP port's number, where the client sends. */
	public RoomServerStub(int tcpPort) {
		requestedTcpPort = tcpPort;
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = new ServerSocket(requestedTcpPort, 50, loopback);
		udp = new DatagramSocket(new InetSocketAddress(loopback, server.getLocalPort()));
		running = true;
		daemon("room-accept", new Runnable() {
			public void run() {
				acceptLoop();
			}
		});
		daemon("room-udp", new Runnable() {
			public void run() {
				udpLoop();
			}
		});
	}

	public void stop() {
		running = false;
		timers.shutdownNow();
		close(server);
		udp.close();
		dropConnections();
	}

	/** Closes every player's connection, as a server restart does; the server keeps listening. */
	public void dropConnections() {
		for (Peer peer : peers.values()) {
			close(peer.socket);
		}
	}

	/** Closes one player's connection, as a network loss does; the room goes on for the others. */
	public void dropConnection(String userId) {
		Peer peer = peers.get(userId);
		if (peer != null) {
			close(peer.socket);
		}
	}

	public int getTcpPort() {
		return server.getLocalPort();
	}

	/** Name and image the room shows for a user (the web stand-in calls this at signon). */
	public void setPlayer(String userId, String name, String imageUrl) {
		profiles.put(userId, new String[] { name, imageUrl });
	}

	/** The recording-control requests received, as "userId command value" lines. */
	public synchronized List<String> getRecordingControls() {
		return new ArrayList<String>(recordingControls);
	}

	// ---------------------------------------------------------------- rooms

	final class Room {
		final String key;
		final String name;
		final int id;
		final int limit;
		final int type;
		final boolean match;
		final List<Peer> players = new ArrayList<Peer>();
		final Map<String, Sync> syncs = new HashMap<String, Sync>();
		/** The players still playing at the end, until their final score comes. */
		final Set<Peer> awaitingFinal = new HashSet<Peer>();
		boolean started;
		boolean finished;
		boolean ranked;
		long startsAt;
		ScheduledFuture<?> endTimer;
		ScheduledFuture<?> pulses;
		ScheduledFuture<?> ranksTimer;

		Room(String key, int limit, int type, boolean match) {
			this.key = key;
			this.id = ++roomCount;
			this.name = "room-" + id;
			this.limit = limit;
			this.type = type;
			this.match = match;
		}

		List<Peer> active() {
			List<Peer> list = new ArrayList<Peer>();
			for (Peer p : players) {
				if (!p.left) {
					list.add(p);
				}
			}
			return list;
		}
	}

	static final class Sync {
		final Set<Peer> reached = new HashSet<Peer>();
		boolean fired;
		ScheduledFuture<?> timeout;
	}

	final class Peer {
		final Socket socket;
		final DataOutputStream out;
		String userId;
		Room room;
		int score;
		boolean ended;
		boolean left;
		SocketAddress udpAddress;

		Peer(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(socket.getOutputStream());
		}

		Map<String, Object> toMap() {
			String[] profile = profiles.get(userId);
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			map.put("userId", userId);
			map.put("name", profile != null ? profile[0] : userId);
			if (profile != null && profile[1] != null) {
				map.put("imageUrl", profile[1]);
			}
			map.put("recording", 0);
			return map;
		}
	}

	private synchronized void join(Peer peer, String key, int limit, int type, boolean match) {
		if (peer.room != null) {
			leave(peer);
		}
		Room room = openRooms.get(key);
		if (room == null || room.started) {
			final Room created = room = new Room(key, limit, type, match);
			openRooms.put(key, room);
			if (!match && lobbySeconds > 0) {
				room.startsAt = System.currentTimeMillis() + lobbySeconds * 1000L;
				timers.schedule(new Runnable() {
					public void run() {
						startTournament(created);
					}
				}, lobbySeconds, TimeUnit.SECONDS);
			}
		}
		peer.room = room;
		peer.score = 0;
		peer.ended = false;
		peer.left = false;
		room.players.add(peer);

		List<Object> users = new ArrayList<Object>();
		for (Peer p : room.active()) {
			users.add(p.toMap());
		}
		send(peer, ROOM_DETAILS, encode(map("roomId", room.id, "roomLimit", limit, "roomType", type,
				"timeLimit", tournamentSeconds, "roomName", room.name, "extraData", map(), "users", users)));
		Map<String, Object> update = peer.toMap();
		update.put("status", 1);
		broadcast(room, peer, ROOM_UPDATE, encode(update));

		if (match) {
			// A match may be played alone; the player says when
			sendEvent(peer, EV_SHOW_PLAY_NOW, null);
		} else if (room.startsAt > 0 && room.active().size() < Math.max(2, limit)) {
			sendEvent(peer, EV_PRE_START, map("time", (int) ((room.startsAt - System.currentTimeMillis() + 999) / 1000)));
		} else if (room.active().size() >= Math.max(2, limit)) {
			startTournament(room);
		}
	}

	private synchronized void startTournament(final Room room) {
		if (room.started || room.active().isEmpty()) {
			return;
		}
		room.started = true;
		openRooms.remove(room.key, room);
		int seed = random.nextInt(100000);
		for (Peer p : room.active()) {
			sendEvent(p, EV_START, map("time", tournamentSeconds, "seed", seed));
		}
		if (tournamentSeconds > 0) {
			room.endTimer = timers.schedule(new Runnable() {
				public void run() {
					endTournament(room);
				}
			}, tournamentSeconds, TimeUnit.SECONDS);
		}
	}

	private synchronized void endTournament(final Room room) {
		if (room.finished || !room.started) {
			return;
		}
		room.finished = true;
		if (room.endTimer != null) {
			room.endTimer.cancel(false);
		}
		List<Peer> ranked = room.active();
		for (Peer p : ranked) {
			if (!p.ended) {
				// the client answers the end with its final score
				room.awaitingFinal.add(p);
			}
			p.ended = true;
		}
		if (room.pulses != null) {
			// the last pulse shows every player done
			room.pulses.cancel(false);
			pulse(room);
		}
		List<Object> scores = rank(ranked);
		for (Peer p : ranked) {
			send(p, OVER_WITH_RANKS, encode(map("scores", scores)));
		}
		if (room.awaitingFinal.isEmpty()) {
			sendFinalRanks(room);
		} else {
			room.ranksTimer = timers.schedule(new Runnable() {
				public void run() {
					sendFinalRanks(room);
				}
			}, FINAL_SCORE_WAIT_MS, TimeUnit.MILLISECONDS);
		}
	}

	/** Ranks the players by their final scores, once. */
	private synchronized void sendFinalRanks(Room room) {
		if (room.ranked) {
			return;
		}
		room.ranked = true;
		if (room.ranksTimer != null) {
			room.ranksTimer.cancel(false);
		}
		List<Peer> ranked = room.active();
		List<Object> scores = rank(ranked);
		for (Peer p : ranked) {
			sendEvent(p, EV_FINAL_RANKS, map("scores", scores));
			if (room.match && matchListener != null) {
				matchListener.matchPlayed(Integer.parseInt(room.key.substring(2)), p.userId, p.score);
			}
		}
	}

	/** Sorts the players by score, highest first; their ids and scores in that order. */
	private static List<Object> rank(List<Peer> players) {
		players.sort((a, b) -> b.score - a.score);
		List<Object> scores = new ArrayList<Object>();
		for (Peer p : players) {
			scores.add(map("id", p.userId, "score", p.score));
		}
		return scores;
	}

	/** A final score that the end waited for has come, or its player left: the ranks go out once none is awaited. */
	private void finalScoreCame(Room room, Peer peer) {
		if (room.awaitingFinal.remove(peer) && room.awaitingFinal.isEmpty()) {
			sendFinalRanks(room);
		}
	}

	/** Ends a started tournament once no player still plays. */
	private void checkEnd(Room room) {
		for (Peer p : room.active()) {
			if (!p.ended) {
				return;
			}
		}
		endTournament(room);
	}

	private synchronized void leave(Peer peer) {
		Room room = peer.room;
		if (room == null || peer.left) {
			return;
		}
		peer.left = true;
		if (!room.started) {
			room.players.remove(peer);
			if (room.players.isEmpty()) {
				openRooms.remove(room.key, room);
			}
		}
		Map<String, Object> update = peer.toMap();
		update.put("status", 2);
		broadcast(room, peer, ROOM_UPDATE, encode(update));
		for (Map.Entry<String, Sync> e : room.syncs.entrySet()) {
			checkSync(room, e.getKey(), e.getValue());
		}
		if (room.started) {
			checkEnd(room);
		}
		finalScoreCame(room, peer);
	}

	private synchronized void registerSync(final Peer peer, final String name, int timeoutMs) {
		final Room room = peer.room;
		if (room == null || name == null) {
			return;
		}
		Sync sync = room.syncs.get(name);
		if (sync == null) {
			final Sync created = sync = new Sync();
			room.syncs.put(name, sync);
			sync.timeout = timers.schedule(new Runnable() {
				public void run() {
					fireSync(room, name, created, 1);
				}
			}, Math.max(1, timeoutMs), TimeUnit.MILLISECONDS);
		}
		if (sync.fired) {
			sendEvent(peer, EV_SYNC_FIRED, map("name", name, "reason", 2));
			return;
		}
		sync.reached.add(peer);
		checkSync(room, name, sync);
	}

	private void checkSync(Room room, String name, Sync sync) {
		if (!sync.fired && sync.reached.containsAll(room.active())) {
			fireSync(room, name, sync, 0);
		}
	}

	/** Reason 0 = all reached, 1 = timeout; sent to the whole room. */
	private synchronized void fireSync(Room room, String name, Sync sync, int reason) {
		if (sync.fired) {
			return;
		}
		sync.fired = true;
		sync.timeout.cancel(false);
		for (Peer p : room.active()) {
			sendEvent(p, EV_SYNC_FIRED, map("name", name, "reason", reason));
		}
	}

	private synchronized void sendStatus(Peer peer) {
		if (peer.room == null) {
			return;
		}
		List<Peer> ranked = peer.room.active();
		ranked.sort((a, b) -> b.score - a.score);
		List<Object> players = new ArrayList<Object>();
		for (Peer p : ranked) {
			players.add(map("playerId", p.userId, "score", p.score, "isStillPlaying", p.ended ? 0 : 1));
		}
		sendEvent(peer, EV_STATUS, map("players", players));
	}

	/** Every player of the room, in rank order, with who is done. */
	private void pulse(Room room) {
		List<Peer> ranked = new ArrayList<Peer>(room.players);
		ranked.sort((a, b) -> b.score - a.score);
		List<Object> users = new ArrayList<Object>();
		for (Peer p : ranked) {
			users.add(map("userId", p.userId, "score", p.score, "dead", p.ended || p.left ? 1 : 0));
		}
		for (Peer p : room.active()) {
			sendEvent(p, EV_PULSE, map("users", users));
		}
	}

	// ---------------------------------------------------------------- TCP

	private void acceptLoop() {
		while (running) {
			try {
				final Peer peer = new Peer(server.accept());
				daemon("room-peer", new Runnable() {
					public void run() {
						readLoop(peer);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void readLoop(Peer peer) {
		try {
			DataInputStream in = new DataInputStream(peer.socket.getInputStream());
			byte[] header = new byte[HEADER_SIZE];
			while (running) {
				in.readFully(header);
				ByteBuffer h = ByteBuffer.wrap(header);
				int type = h.getInt(4);
				int size = h.getInt(16);
				if (h.getInt(0) != MAGIC || size < 0) {
					break;
				}
				byte[] body = new byte[size];
				in.readFully(body);
				handle(peer, type, ByteBuffer.wrap(body));
			}
		} catch (IOException e) {
			// the client closed the connection
		} finally {
			leave(peer);
			if (peer.userId != null) {
				peers.remove(peer.userId, peer);
			}
			close(peer.socket);
		}
	}

	@SuppressWarnings("unchecked")
	private void handle(Peer peer, int type, ByteBuffer body) {
		switch (type) {
		case CONNECT: {
			Map<String, Object> map = (Map<String, Object>) decode(body);
			peer.userId = (String) map.get("userId");
			peers.put(peer.userId, peer);
			break;
		}
		case ROOM_JOIN: {
			int roomType = body.getInt();
			int limit = body.getInt();
			byte[] tournament = new byte[body.getInt()];
			body.get(tournament);
			join(peer, "t:" + new String(tournament), limit, roomType, false);
			break;
		}
		case MATCH_JOIN:
			join(peer, "m:" + ((Map<String, Object>) decode(body)).get("matchId"), 0, 0, true);
			break;
		case UPDATE_SCORE:
			synchronized (this) {
				int score = body.getInt();
				boolean isFinal = body.get() == 1;
				if (peer.room != null && peer.room.finished) {
					// after the end, only the final score that the end waits for counts
					if (isFinal && peer.room.awaitingFinal.contains(peer)) {
						peer.score = score;
						finalScoreCame(peer.room, peer);
					}
					break;
				}
				peer.score = score;
				if (isFinal) {
					peer.ended = true;
				}
				if (peer.room != null && peer.room.started) {
					checkEnd(peer.room);
				}
			}
			break;
		case CUSTOM: {
			Map<String, Object> map = (Map<String, Object>) decode(body);
			Map<String, Object> player = peer.toMap();
			Map<String, Object> relayed = map("customBuffer", map.get("customBuffer"), "id", peer.userId,
					"name", player.get("name"), "bot", 0);
			if (player.containsKey("imageUrl")) {
				relayed.put("profileImage", player.get("imageUrl"));
			}
			broadcast(peer.room, peer, CUSTOM, encode(relayed));
			break;
		}
		case RECORDING_CONTROL: {
			int modifierType = body.getInt();
			Map<String, Object> map = (Map<String, Object>) decode(body);
			String target = (String) map.get("userId");
			synchronized (this) {
				if (modifierType == 1) {
					recordingControls.add(target + " score " + map.get("modifier"));
					Peer p = peers.get(target);
					if (p != null && p.room == peer.room) {
						p.score += (Integer) map.get("modifier");
					}
				} else {
					recordingControls.add(target + " play " + map.get("command") + " " + map.get("timeDelta"));
				}
			}
			break;
		}
		case EVENT:
			handleEvent(peer, body.getInt(), body.hasRemaining() ? (Map<String, Object>) decode(body) : null);
			break;
		default:
			break;
		}
	}

	private void handleEvent(Peer peer, int code, Map<String, Object> data) {
		switch (code) {
		case EV_HEARTBEAT:
			sendEvent(peer, EV_HEARTBEAT, null);
			break;
		case EV_STATUS_REQUEST:
			sendStatus(peer);
			break;
		case EV_PLAY_NOW:
			if (peer.room != null) {
				startTournament(peer.room);
			}
			break;
		case EV_REGISTER_SYNC:
			registerSync(peer, (String) data.get("name"), (Integer) data.get("timeout"));
			break;
		case EV_USER_DIED:
			synchronized (this) {
				final Room room = peer.room;
				peer.score = (Integer) data.get("finalScore");
				peer.ended = true;
				if (room != null && room.started && !room.finished) {
					// game-controlled: the players done get the others' progress each second
					pulse(room);
					if (room.pulses == null) {
						room.pulses = timers.scheduleAtFixedRate(new Runnable() {
							public void run() {
								synchronized (RoomServerStub.this) {
									pulse(room);
								}
							}
						}, 1, 1, TimeUnit.SECONDS);
					}
					checkEnd(room);
				}
			}
			break;
		case EV_LEAVE:
			leave(peer);
			break;
		default:
			// acks, play-again requests: nothing to do
			break;
		}
	}

	private void broadcast(Room room, Peer except, int type, byte[] body) {
		if (room == null) {
			return;
		}
		for (Peer p : room.active()) {
			if (p != except) {
				send(p, type, body);
			}
		}
	}

	private void sendEvent(Peer peer, int code, Map<String, Object> data) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		try {
			out.writeInt(code);
			if (data != null) {
				out.write(encode(data));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		send(peer, EVENT, body.toByteArray());
	}

	private void send(Peer peer, int type, byte[] body) {
		synchronized (peer.out) {
			try {
				peer.out.writeInt(MAGIC);
				peer.out.writeInt(type);
				peer.out.writeInt((int) (System.currentTimeMillis() / 1000));
				peer.out.writeInt(0);
				peer.out.writeInt(body.length);
				peer.out.write(new byte[32]);
				peer.out.write(body);
				peer.out.flush();
			} catch (IOException e) {
				close(peer.socket);
			}
		}
	}

	// ---------------------------------------------------------------- UDP

	/** Relays a player's developer buffers, as they came, to the other players of its room. */
	@SuppressWarnings("unchecked")
	private void udpLoop() {
		byte[] buffer = new byte[1500];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udp.receive(packet);
			} catch (IOException e) {
				return;
			}
			Object decoded = decode(ByteBuffer.wrap(buffer, 0, packet.getLength()));
			if (!(decoded instanceof Map)) {
				continue;
			}
			Map<String, Object> map = (Map<String, Object>) decoded;
			Peer sender = map.get("user") instanceof String ? peers.get(map.get("user")) : null;
			if (sender == null) {
				continue;
			}
			sender.udpAddress = packet.getSocketAddress();
			if (Integer.valueOf(1).equals(map.get("type")) && sender.room != null) {
				byte[] data = Arrays.copyOf(buffer, packet.getLength());
				List<Peer> others;
				synchronized (this) {
					others = sender.room.active();
				}
				for (Peer p : others) {
					if (p != sender && p.udpAddress != null) {
						try {
							udp.send(new DatagramPacket(data, data.length, p.udpAddress));
						} catch (IOException e) {
							// a lost datagram is allowed
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- values

	/** Tag, 2-byte length, payload: 0 int, 10 string, 20 list, 40 map, 50 byte buffer. */
	static byte[] encode(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			if (value instanceof Integer) {
				out.writeByte(0);
				out.writeShort(4);
				out.writeInt((Integer) value);
			} else if (value instanceof String || value instanceof byte[]) {
				byte[] raw = value instanceof String ? ((String) value).getBytes() : (byte[]) value;
				out.writeByte(value instanceof String ? 10 : 50);
				out.writeShort(raw.length);
				out.write(raw);
			} else {
				List<Object> items = new ArrayList<Object>();
				if (value instanceof Map) {
					for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
						items.add(e.getKey());
						items.add(e.getValue());
					}
				} else {
					items.addAll((List<?>) value);
				}
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				for (Object item : items) {
					content.write(encode(item));
				}
				out.writeByte(value instanceof Map ? 40 : 20);
				out.writeShort(content.size() + 2);
				out.writeShort(value instanceof Map ? items.size() / 2 : items.size());
				content.writeTo(out);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** The value at the buffer's position, or null when it is malformed. */
	static Object decode(ByteBuffer in) {
		try {
			int tag = in.get();
			int length = in.getShort();
			switch (tag) {
			case 0:
				return in.getInt();
			case 10:
			case 50:
				byte[] raw = new byte[length];
				in.get(raw);
				return tag == 10 ? new String(raw) : raw;
			case 20:
			case 40:
				int count = in.getShort();
				List<Object> list = new ArrayList<Object>();
				Map<Object, Object> map = new HashMap<Object, Object>();
				for (int i = 0; i < count; i++) {
					Object item = decode(in);
					if (item == null) {
						return null;
					}
					if (tag == 20) {
						list.add(item);
					} else {
						map.put(item, decode(in));
					}
				}
				return tag == 20 ? list : map;
			default:
				return null;
			}
		} catch (RuntimeException e) {
			return null;
		}
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void daemon(String name, Runnable body) {
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
