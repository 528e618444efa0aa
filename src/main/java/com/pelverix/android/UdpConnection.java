/*
 * Runs a UDP link to one server and a set of peers, sharing its socket, handlers, threads and
 * sequence counter as package fields with SocketOpenTask, HolePunchTask and ReceiveLoop.
 * SocketOpenTask must run before any send, since it creates the socket and both handlers. Outgoing
 * messages go through SendHandler on the send thread. Incoming datagrams pass from ReceiveLoop to
 * ReceiveHandler, which filters by sender, address and sequence before giving developer buffers to
 * the listener. close quits the threads and closes the socket.
 */
package com.pelverix.android;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;


import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cz.msebera.android.httpclient.conn.util.InetAddressUtils;

/**
 * Holds the UDP connection to the tabler server and to the peers
 * 
 */
final class UdpConnection {
	
	DatagramSocket socket;
	InetSocketAddress serverAddress;
	
	HandlerThread     receiveThread;
	Handler           receiveHandler;
	
	HandlerThread     sendThread;
	Handler           sendHandler;

	
	/**
	 * Shared outgoing counter, incremented by sendBuffer and by each HolePunchTask and reset to 0
	 * when the socket is opened.
	 */
	int               sequence = 0;
	/**
	 * Highest accepted sequence per sender id, used only inside ReceiveHandler.
	 */
	private HashMap<String, Integer> lastSequences = new HashMap<String, Integer>();
	
	UdpListener listener;
	
	String host;
	int port;
	String userId;
	
	/**
	 * Set true by SocketOpenTask just before the receive loop starts and false by close;
	 * ReceiveLoop checks it on each pass.
	 */
	boolean running;
	

	SendHandler sendCallback = new SendHandler();
	ReceiveHandler receiveCallback = new ReceiveHandler();
	final Runnable receiveRunnable = new ReceiveLoop(this);
	
	/**
	 * Peers keyed by user id, read on the send and receive threads.
	 */
	private Map<String, PlayerIpContainer> players;
	
	/**
	 * Constructor
	 * 
	 * @param host
	 * @param port
	 * @param userId
	 * @param listener
	 */
	public UdpConnection(String host, int port, String userId, UdpListener listener) {
		super();
				
		this.host = host;
		this.port = port;
		this.userId = userId;
		
		this.listener = listener;
		
		players = new ConcurrentHashMap<String, PlayerIpContainer>();
	}
	
	/**
	 * Sends a task to send out a hole punch message asynchronously
	 * @param targetPlayer
	 */
	private void submitHolePunch(final PlayerIpContainer targetPlayer) {
		// The target travels in a RequestArgument and HolePunchTask reads it back; null means the
		// server and all peers.
		RequestArgument<PlayerIpContainer> arg = new RequestArgument<PlayerIpContainer>(targetPlayer);
		TaskExecutor.execute(new HolePunchTask(this, arg));
	}
	
	/**
	 * Returns a list of the ip addresses for all interfaces but the loopback
	 * interface
	 * 
	 * @return List<String> The non-loopback local IPs
	 */

	@SuppressLint("DefaultLocale")
	static List<String> getLocalIpAddresses() {
		// Returns an empty list, never null, when enumeration fails; HolePunchTask then leaves out
		// the internal endpoint.
		List<String> addrs = new ArrayList<String>();
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface
					.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf
						.getInetAddresses())) {
					if (!addr.isLoopbackAddress()) {

						String result = addr.getHostAddress();
						result = result.toUpperCase();
						// only IPv4 addresses are collected
						if (InetAddressUtils
								.isIPv4Address(result)) {
							addrs.add(result);
						}
					}
				}
			}
		} catch (Exception e) {
			NpLog.error("[NPTablerUdpConnection] Failed to get  local interfaces- "
					+ e.getStackTrace());
		}

		return addrs;
	}

	/**
	 * Sends out hole punch messages to the server and to all known players
	 * 
	 */
	
	public final void sendHolePunches() {
		// Two punches are queued, each with its own sequence number; a null target reaches the
		// server and every peer known when it is sent.
		for (int i = 0; i < 2; ++i) {
			submitHolePunch(null);
		}
	}
		
	/**
	 * Remove player, do not send messages to him again
	 * 
	 */
	public final void removePlayer(String pId) {
		if (pId == null) {
			return;
		}
		
		if (players.containsKey(pId)) {
			NpLog.debug("[NPTablerUdpConnection] Player with id " + pId + " removed");
			players.remove(pId);
		}
	}
	
	public final void setPlayer(String pId, PlayerIpContainer ipContainer) {
		// Ignores null, empty and own ids, so the connection never targets itself.
		if (pId == null || pId.compareTo(userId) == 0 || pId.length() == 0 || ipContainer == null) {
			return;
		}
		PlayerIpContainer prevIpContainer = players.get(pId);
		
		// Punches go out only for a new peer or a container not equal to the stored one; an
		// unchanged re-add does nothing.
		if (prevIpContainer == null 
				|| !prevIpContainer.equals(ipContainer)) {
			players.put(pId, ipContainer);
			
			for (int i = 0; i < 2; ++i) {
				submitHolePunch(ipContainer);
			}
		}
	}
	
	
	/**
	 * Send out a buffer by request of the developer
	 * within given room
	 * 
	 * @param buffer
	 * @param room
	 */
	public final void sendBuffer(byte[] buffer,  String room) {
		// Oversized buffers are dropped with a warning, not split; for example, 1301 bytes is
		// rejected and 1300 is sent.
		if (buffer.length > 1300) {
			NpLog.warning("[NPTablerUdpConnection] Buffer sent out is too large to be sent!");
			return;
		}
		
		TablerUdpMessage mes = new TablerUdpMessage(TablerUdpMessage.MessageType.DeveloperBuffer, sequence++);
		
		mes.setRoomName(room);
		
		mes.setContent(buffer);
		
		Message msg = sendHandler.obtainMessage();
		// Null target: SendHandler sends it to the server and to every known peer.
		msg.obj = new OutgoingMessage(mes, null);
		sendHandler.sendMessage(msg);
	}
	
	/**
	 * Stops all I/O threads, closes socket
	 */
	public final void close() {
		// Closing the socket below makes a blocked receive throw; ReceiveLoop sees the closed
		// socket and ends without calling onError.
		if (this.receiveLoopThread != null
				&& this.receiveLoopThread.isAlive()) {
			this.receiveLoopThread.interrupt();
		}
		
		if (this.sendThread != null
				&& this.sendThread.isAlive()) {
			this.sendThread.quit();
		}
		
		if (this.receiveThread != null
				&& this.receiveThread.isAlive()) {
			this.receiveThread.quit();
		}
		
		if (this.socket != null
				&& !this.socket.isClosed()) {
			this.socket.close();
		}
		running = false;
	}
	
	
	Thread receiveLoopThread;
	
	final class SendHandler implements Handler.Callback {

		/**
		 * Sends the same packet to the peer's internal address, then to its public one. Each leg
		 * has its own try, so a failure on one still attempts the other, and null or unresolved
		 * addresses are skipped.
		 */
		private void sendToPeer(DatagramPacket mesPacket, PlayerIpContainer player) {

			try {
				InetSocketAddress addr = player.getInternalAddress();

				if (addr != null && !addr.isUnresolved()) {
					mesPacket.setSocketAddress(addr);
					socket.send(mesPacket);
				}
			} catch (IOException e) {
				NpLog.error("[NPTablerUdpConnection] Failed to send UDP packet to address ("
						+ player.getInternalAddress()
						+ ") via private ip - "
						+ e.getStackTrace());
			}

			try {
				InetSocketAddress addr = player.getPublicAddress();

				if (addr != null && !addr.isUnresolved()) {
					mesPacket.setSocketAddress(addr);
					socket.send(mesPacket);
				}
			} catch (IOException e) {
				NpLog.error("[NPTablerUdpConnection] Failed to send UDP packet to user ("
						+ player.getPublicAddress()
						+ ") via public ip - "
						+ e.getStackTrace());
			}
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Messages queued before the socket exists are dropped.
			if (UdpConnection.this.socket != null) {
				OutgoingMessage outgoingMsg = (OutgoingMessage) msg.obj;

				TablerUdpMessage tablerMsg = outgoingMsg.getMessage();
				// The sender id is stamped again here, so each outgoing message carries userId
				// whatever its creator set.
				tablerMsg.setSenderUserId(userId);

				DatagramPacket mesPacket = tablerMsg.toPacket();

				if (mesPacket != null) {
					PlayerIpContainer player = outgoingMsg.getTarget();

					if (player == null) {
						try {
							//Send it to the server
							if (!serverAddress.isUnresolved()) {
								mesPacket.setSocketAddress(serverAddress);
								socket.send(mesPacket);
							}
							}catch (IOException e) {
							NpLog.error("[NPTablerUdpConnection] Failed to send UDP packet to server - " + e.getStackTrace());
						}

						//And also to all known players
						for (PlayerIpContainer peer : players.values()) {
							sendToPeer(mesPacket, peer);
						}						
					} else {
						sendToPeer(mesPacket, player);
					}
				}
			}

			return true;
		}
	}
	
	final class ReceiveHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			DatagramPacket mesPacket = (DatagramPacket)msg.obj;
			
			// create a message object from incoming packet
			TablerUdpMessage tablerMsg = TablerUdpMessage.fromPacket(mesPacket);

			// check validity
			boolean isValid = true;
			// The source address that receive filled into the packet.
			SocketAddress addr = mesPacket.getSocketAddress();
			
			if (tablerMsg == null) {
				NpLog.error("[NPTablerUdpConnection] Failed to create message object from incoming UDP packet");
				isValid = false;
			} else if (addr == null) {
				NpLog.error("[NPTablerUdpConnection] Message came from nowhere");
				isValid = false;
			} else {

				String senderId = tablerMsg.getSenderUserId();

				// check sequence for senderId
				if (senderId == null || senderId.length() == 0) {
					NpLog.debug("Package came from  (" + addr + ") without player id" + tablerMsg);
					isValid = false;
				} else {
					Integer seq = tablerMsg.getSequence();
					// Order and replay filter: if the last accepted sequence from a sender is 7,
					// then 7 or 5 is dropped and 8 passes. The record is updated only once the
					// address checks also pass.
					if (lastSequences.containsKey(senderId)
							&& lastSequences.get(senderId) >= seq) {
						isValid = false;
					} else {
						// Packets from the server address skip the peer checks; any other source
						// needs a known sender whose stored address matches it.
						if (!addr.equals(serverAddress)) {
							if (!players.containsKey(senderId)) {
								NpLog.debug("Package came from player "
										  + senderId
										  + " whose IP ("
										  + addr
										  + ") we dont have ");
								isValid = false;
							} else {
								PlayerIpContainer player = players.get(senderId);

								if (player == null) {
									NpLog.debug("Package came from player "
											  + senderId
											  + " whose IP ("
											  + addr
											  + ") we dont have ");
									isValid = false;
								} else if (!(addr instanceof InetSocketAddress)) {
									NpLog.error("Fatal Error: Socket Address in DatagramPacket cannot cast to InetSocketAddress");
									isValid = false;
								} else if (!player.matchesAddress((InetSocketAddress)addr)) {
									NpLog.debug("Package came from player "
											  + senderId
											  + " with ip "
											  + addr
											  + " whose IP dont match what we have :("
											  + player
											  + ") ");
									isValid = false;
								} else {
									lastSequences.put(senderId, seq);
								}
							}
						} else {
							lastSequences.put(senderId, seq);
						}
					}
				}
			}
			
			// Only DeveloperBuffer messages reach the listener; an accepted hole punch only
			// advances the sender's sequence.
			if (isValid) {
				switch (tablerMsg.getType()) {
				case DeveloperBuffer:
					listener.onMessage(tablerMsg.getContent(), tablerMsg.getSenderUserId(), tablerMsg.getRoomName());
					break;
				default:
					break;
				}
			}
			
			return true;
		}
	}
	
}
