/*
 * A second room client running in the same JVM as the library's own client. The constructor opens
 * a TCP socket and a UDP socket to the loopback server, starts two daemon threads that read frames
 * and datagrams into queues, and sends a connect message. The send methods encode a message and
 * write it after a header. await takes messages from the queue, dropping the ones that don't
 * match, until its deadline. The TCP reader stores the room name that UDP buffers carry, and close
 * ends both readers by closing their sockets.
 */
package com.pelverix.android;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a second player, a plain client of the room protocol (TCP frames and UDP maps)
 * on its own sockets, so that it can share one JVM with the library's client.
 */
final class SecondPlayer {

	final String userId;
	/**
	 * Filled by the TCP reader thread; await drops each message that doesn't match what it waits
	 * for.
	 */
	final BlockingQueue<TablerMessage> received = new LinkedBlockingQueue<TablerMessage>();
	final BlockingQueue<Map<String, Object>> datagrams = new LinkedBlockingQueue<Map<String, Object>>();
	private final Socket socket;
	private final DatagramSocket udp;
	private final InetSocketAddress server;
	/**
	 * Counts from 0 and goes up for every datagram, hole punches included.
	 */
	private int udpSequence;
	/**
	 * Written by the TCP reader when room details arrive and read by pushUnreliable; null before
	 * then.
	 */
	String roomName;

	SecondPlayer(int port, String userId) throws IOException {
		this.userId = userId;
		server = new InetSocketAddress("127.0.0.1", port);
		socket = new Socket(server.getAddress(), port);
		// Port 0 binds to any free local port.
		udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		// The readers start before connect is sent, so replies are taken off the sockets as they
		// arrive.
		start(new Runnable() {
			public void run() {
				readFrames();
			}
		});
		start(new Runnable() {
			public void run() {
				readDatagrams();
			}
		});
		MessageConnect connect = new MessageConnect();
		connect.setPlayerId(userId);
		connect.setPackageName("second-device");
		connect.setSdkVersion("1.5.0");
		send(connect);
	}

	void joinRoom(String tournamentId) throws IOException {
		MessageRoomJoin join = new MessageRoomJoin();
		join.setRoomType(1);
		join.setTournament(tournamentId);
		send(join);
	}

	void joinMatch(int matchId) throws IOException {
		MessageMatchJoin join = new MessageMatchJoin();
		join.setMatchId(matchId);
		send(join);
	}

	void event(int code, Map<String, Object> data) throws IOException {
		MessageEvent event = new MessageEvent();
		event.setEventType(code);
		event.setExtraData(data);
		send(event);
	}

	void score(int score, boolean isFinal) throws IOException {
		MessageUpdateScore message = new MessageUpdateScore();
		message.setScore(score);
		message.setFinal((byte) (isFinal ? 1 : 0));
		send(message);
	}

	void pushData(byte[] data) throws IOException {
		MessageTournamentCustom message = new MessageTournamentCustom();
		message.setCustomBuffer(data);
		send(message);
	}

	/** A UDP developer buffer (type 1), or a hole punch (type 0) when data is null. */
	void pushUnreliable(byte[] data) throws IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("type", data == null ? 0 : 1);
		map.put("seq", udpSequence++);
		map.put("user", userId);
		if (data != null) {
			map.put("room", roomName);
			map.put("content", data);
		}
		// As in send, position() is the number of serialized bytes, so only those are sent.
		ByteBuffer packet = ByteBufferUtils.concatenate(ObjectSerializer.serialize(map));
		udp.send(new DatagramPacket(packet.array(), packet.position(), server));
	}

	/** The next received message of the type (an Event with the code when type is Event). */
	@SuppressWarnings("unchecked")
	<T extends TablerMessage> T await(MessageType type, int eventCode) throws InterruptedException {
		// One 10 s deadline covers all polls. poll returns null on timeout, which ends the loop
		// with the AssertionError.
		long end = System.currentTimeMillis() + 10000;
		TablerMessage message;
		while ((message = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// eventCode is only compared when type is Event.
			if (message.getType() == type && (type != MessageType.Event || ((MessageEvent) message).getEventType() == eventCode)) {
				return (T) message;
			}
		}
		throw new AssertionError("no " + type + " " + eventCode);
	}

	void close() throws IOException {
		socket.close();
		udp.close();
	}

	/**
	 * Synchronized so that the header and body of one message are not interleaved with another
	 * message sent from a different thread.
	 */
	private synchronized void send(TablerMessage message) throws IOException {
		ByteBuffer body = ByteBufferUtils.concatenate(MessageEncoder.encode(message));
		MessageHeader header = new MessageHeader();
		header.setMagic();
		header.setType(message.getType());
		header.setBodySize(body.position());
		OutputStream out = socket.getOutputStream();
		out.write(header.getBufferSlice().array());
		out.write(body.array(), 0, body.position());
		out.flush();
	}

	private void readFrames() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				// Headers have a fixed 52 bytes; the body's length comes from the header.
				byte[] head = new byte[52];
				in.readFully(head);
				MessageHeader header = new MessageHeader(ByteBuffer.wrap(head));
				byte[] body = new byte[header.getBodySize()];
				in.readFully(body);
				TablerMessage message = MessageParser.parse(header, ByteBuffer.wrap(body));
				// The room name is kept for UDP developer buffers.
				if (message instanceof MessageRoomDetails) {
					roomName = ((MessageRoomDetails) message).getRoomName();
				}
				received.add(message);
			}
		} catch (IOException e) {
			// closed
		}
	}

	@SuppressWarnings("unchecked")
	private void readDatagrams() {
		// One buffer serves every datagram; each is deserialized before the next receive
		// overwrites it.
		byte[] buffer = new byte[1500];
		try {
			while (true) {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				datagrams.add((Map<String, Object>) ObjectSerializer.deserialize(ByteBuffer.wrap(buffer, 0, packet.getLength())));
			}
		} catch (IOException e) {
			// closed
		}
	}

	private static void start(Runnable body) {
		Thread thread = new Thread(body, "second-player");
		// Daemon threads do not keep the JVM running after the tests finish.
		thread.setDaemon(true);
		thread.start();
	}
}
