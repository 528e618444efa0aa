/*
 * Stand-in: the push broker. It speaks the part of MQTT 3.1.1 (and 3.1) that the library's Paho
 * client uses: CONNECT/CONNACK, PUBLISH both ways (PUBACK for QoS 1), PINGREQ/PINGRESP and
 * DISCONNECT, on 127.0.0.1 only. The client never subscribes: a push is PUBLISHed, unasked, to the
 * connection whose client id is "gameId:userUuid", encrypted with that user's push key the way
 * PushMessageDecoder decrypts it. A push for a user who is not connected waits until the user
 * connects, as a broker keeps a session that isn't clean.
 */
package com.pelverix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PushBrokerStub {

	private final int requestedPort;
	private ServerSocket serverSocket;
	private final List<Connection> connections = new ArrayList<Connection>();
	private final Map<String, List<byte[]>> pending = new HashMap<String, List<byte[]>>();
	private int nextPacketId = 1;

	public PushBrokerStub(int port) {
		this.requestedPort = port;
	}

	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "PushBrokerStub");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public synchronized void stop() {
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
		for (Connection connection : new ArrayList<Connection>(connections)) {
			connection.close();
		}
		connections.clear();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Encrypts json with the user's push key and publishes it (QoS 1) to the user's connection, or
	 * keeps it until the user connects.
	 */
	public void push(String userUuid, String psk, String json) {
		byte[] payload = encrypt(psk, json);
		Connection target = null;
		synchronized (this) {
			for (Connection connection : connections) {
				if (connection.clientId != null && connection.clientId.endsWith(":" + userUuid)) {
					target = connection;
				}
			}
			if (target == null) {
				List<byte[]> queue = pending.get(userUuid);
				if (queue == null) {
					queue = new ArrayList<byte[]>();
					pending.put(userUuid, queue);
				}
				queue.add(payload);
				return;
			}
		}
		target.publish("push/" + userUuid, payload);
	}

	/**
	 * AES/CBC without padding: key = the bytes of the key's hex chars [0,32), IV = MD5 of the bytes
	 * of its hex chars [32,40); the text is padded with spaces to a whole block.
	 */
	static byte[] encrypt(String psk, String json) {
		try {
			byte[] text = json.getBytes(StandardCharsets.UTF_8);
			byte[] padded = new byte[(text.length + 15) / 16 * 16];
			java.util.Arrays.fill(padded, (byte) ' ');
			System.arraycopy(text, 0, padded, 0, text.length);
			byte[] iv = MessageDigest.getInstance("MD5").digest(hexToBytes(psk.substring(32, 40)));
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToBytes(psk.substring(0, 32)), "AES"), new IvParameterSpec(iv));
			return cipher.doFinal(padded);
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't encrypt with push key " + psk, e);
		}
	}

	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	private synchronized int nextPacketId() {
		int id = nextPacketId;
		nextPacketId = nextPacketId % 65535 + 1;
		return id;
	}

	private void acceptLoop() {
		while (true) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return; // stopped
			}
			final Connection connection = new Connection(socket);
			synchronized (this) {
				connections.add(connection);
			}
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					connection.readLoop();
				}
			}, "PushBrokerStub-client");
			reader.setDaemon(true);
			reader.start();
		}
	}

	private final class Connection {
		final Socket socket;
		volatile String clientId;
		private OutputStream out;

		Connection(Socket socket) {
			this.socket = socket;
		}

		void readLoop() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (true) {
					int header = in.read();
					if (header < 0) {
						break;
					}
					int length = 0;
					int multiplier = 1;
					int digit;
					do {
						digit = in.readUnsignedByte();
						length += (digit & 127) * multiplier;
						multiplier *= 128;
					} while ((digit & 128) != 0);
					byte[] body = new byte[length];
					in.readFully(body);
					if (!handle(header, body)) {
						break;
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		/**
		 * @return false when the connection should end
		 */
		private boolean handle(int header, byte[] body) throws IOException {
			switch (header >> 4) {
				case 1: // CONNECT
					int pos = 2 + readShort(body, 0); // protocol name
					pos += 1; // protocol level
					pos += 1; // connect flags
					pos += 2; // keep alive
					int idLength = readShort(body, pos);
					String id = new String(body, pos + 2, idLength, StandardCharsets.UTF_8);
					String userUuid = id.substring(id.indexOf(':') + 1);
					List<byte[]> queued;
					synchronized (PushBrokerStub.this) {
						// a client id connects once: an older connection under it is dropped
						for (Connection other : new ArrayList<Connection>(connections)) {
							if (other != this && id.equals(other.clientId)) {
								other.close();
							}
						}
						write(new byte[] {0x20, 2, 0, 0});
						clientId = id;
						queued = pending.remove(userUuid);
					}
					if (queued != null) {
						for (byte[] payload : queued) {
							publish("push/" + userUuid, payload);
						}
					}
					return true;
				case 3: // PUBLISH from the client (its keepalive)
					int qos = (header >> 1) & 3;
					int topicLength = readShort(body, 0);
					if (qos == 1) {
						write(new byte[] {0x40, 2, body[2 + topicLength], body[3 + topicLength]});
					}
					return true;
				case 4: // PUBACK for a push
					return true;
				case 12: // PINGREQ
					write(new byte[] {(byte) 0xd0, 0});
					return true;
				case 14: // DISCONNECT
					return false;
				default:
					return false;
			}
		}

		void publish(String topic, byte[] payload) {
			byte[] topicBytes = topic.getBytes(StandardCharsets.UTF_8);
			int id = nextPacketId();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			packet.write(0x32); // PUBLISH, QoS 1
			int length = 2 + topicBytes.length + 2 + payload.length;
			do {
				int digit = length % 128;
				length /= 128;
				packet.write(length > 0 ? digit | 128 : digit);
			} while (length > 0);
			packet.write(topicBytes.length >> 8);
			packet.write(topicBytes.length & 0xff);
			packet.write(topicBytes, 0, topicBytes.length);
			packet.write(id >> 8);
			packet.write(id & 0xff);
			packet.write(payload, 0, payload.length);
			try {
				write(packet.toByteArray());
			} catch (IOException e) {
				close();
			}
		}

		private synchronized void write(byte[] bytes) throws IOException {
			out.write(bytes);
			out.flush();
		}

		void close() {
			synchronized (PushBrokerStub.this) {
				connections.remove(this);
			}
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static int readShort(byte[] bytes, int pos) {
		return ((bytes[pos] & 0xff) << 8) | (bytes[pos + 1] & 0xff);
	}
}
