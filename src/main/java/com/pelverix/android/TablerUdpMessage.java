/*
 * Models one message on the UDP link and converts it to and from a datagram. toPacket puts the
 * type code, sequence and sender id into a map, adds internal host and port for HolePunch or room
 * and content for DeveloperBuffer, and serializes it with ObjectSerializer. fromPacket reverses
 * this and returns null when the payload is not a map, lacks a type, sequence or sender, or
 * carries an unknown type code.
 */
package com.pelverix.android;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A message exchanged over the UDP tabler connection
 *
 */
final class TablerUdpMessage {
		
	/**
	 * Codes written under the type key; fromValue returns null for a code not listed here, and
	 * fromPacket then rejects the message.
	 */
	public enum MessageType {
		
		HolePunch(0),
		DeveloperBuffer(1);
		
		private final int value;
		
		private MessageType(int value) {
			this.value = value;
		}
		
		public static MessageType fromValue(int value) {
			
			for (MessageType candidate : MessageType.values()) {
				if (candidate.value == value)
					return candidate;
			}
			
			return null;
		}
		
		public final int getValue() {
			return value;
		}
	}
	
	private MessageType mType;
	private String mSenderUserId;
	private String mInternalHost;
	private int mInternalPort;

	private String mRoomName;

	/**
	 * Per-sender counter; ReceiveHandler drops a message whose sequence is not above the last one
	 * it accepted from that sender.
	 */
	private int mSequence;
	private byte[] mDataContent;

	public TablerUdpMessage(MessageType type, int sequence) {
		super();
		mType = type;
		mSequence = sequence;
	}

	public MessageType getType() {
		return mType;
	}
	
	public void setInternalPort(int mInternalPort) {
		this.mInternalPort = mInternalPort;
	}

	public void setInternalHost(String mInternalHost) {
		this.mInternalHost = mInternalHost;
	}

	public void setContent(byte[] buffer) {
		mDataContent = buffer;
	}

	public String getRoomName() {
		return mRoomName;
	}

	public void setRoomName(String mRoomName) {
		this.mRoomName = mRoomName;
	}


	public void setSenderUserId(String mSenderUserId) {
		this.mSenderUserId = mSenderUserId;
	}

	public byte[] getContent() {
		return mDataContent;
	}

	public String getSenderUserId() {
		return mSenderUserId;
	}

	public int getSequence() {
		return mSequence;
	}

	/**
	 * Converts this UDP message into an already serialized Datagram packet
	 * 
	 * @return DatagramPacket
	 */
	public final DatagramPacket toPacket() {
		// Every packet carries type, seq and user; for example, a HolePunch with no internal host
		// serializes to just those three keys.
		final String TYPE_KEY = "type";
		final String SENDER_KEY = "user";

		HashMap<String, Object> root = new HashMap<String, Object>();
		root.put(TYPE_KEY, mType.getValue());
		final String SEQ_KEY = "seq";
		root.put(SEQ_KEY, mSequence);
		root.put(SENDER_KEY, mSenderUserId);

		switch (mType) {
		case HolePunch: {
			final String LOCAL_HOST_KEY = "internalHost";
			final String LOCAL_PORT_KEY = "internalPort";
			// Host and port are written together only when a host is set, so a port is never sent
			// without its host.
			if (mInternalHost != null) {
				root.put(LOCAL_HOST_KEY, mInternalHost);
				root.put(LOCAL_PORT_KEY, mInternalPort);
			}

			break;
		}
		case DeveloperBuffer: {
			final String ROOM_KEY = "room";
			final String CONTENT_KEY = "content";

			root.put(ROOM_KEY, mRoomName);
			root.put(CONTENT_KEY, mDataContent);

			break;
		}
		default:
			break;
		}

		// The serialized pieces are merged into one buffer, and position is taken as the written
		// length, so the packet covers bytes 0 up to position and not the whole backing array.
		ByteBuffer buffer = ByteBufferUtils.concatenate(ObjectSerializer
				.serialize(root));

		return new DatagramPacket(buffer.array(), 0, buffer.position());
	}

	/**
	 * Returns a UDP message based on the incoming packet
	 * 
	 * @param packet
	 * @return TablerUdpMessage
	 */
	public static TablerUdpMessage fromPacket(DatagramPacket packet) {
		TablerUdpMessage message;
		
		// Only the received length is wrapped, because the 1500-byte buffer from ReceiveLoop is
		// mostly unused for a short datagram.
		Object unpacked = ObjectSerializer.deserialize(ByteBuffer.wrap(
				packet.getData(), 0, packet.getLength()));

		if (unpacked == null || !(unpacked instanceof Map<?, ?>)) {
			NpLog.debug("[NPTablerUdpMessage] Failed to unpack incoming message buffer");
			message =  null;
		} else {
			Map<String, Object> root = (Map<String, Object>) unpacked;
			// Attribute all this data
			// message type
			final String TYPE_KEY = "type";

			Number tempNum = ByteBufferUtils.getNumber(root, TYPE_KEY); 
			if (tempNum == null) {
				NpLog.debug("[NPTablerUdpMessage] Missing type from UDP Tabler message");
				return null;
			}

			// An unknown code leaves type null; the message is still built and is rejected only
			// after the sender id check.
			MessageType type = MessageType.fromValue(tempNum.intValue());

			// sequence
			final String SEQ_KEY = "seq";
			int sequence;

			tempNum = ByteBufferUtils.getNumber(root,
					SEQ_KEY);
			if (tempNum == null) {
				NpLog.debug("[NPTablerUdpMessage] Missing or invalid sequence in UDP Tabler message");
				return null;
			}

			sequence = tempNum.intValue();
			
			message = new TablerUdpMessage(type, sequence);
			
			// sender id
			final String SENDER_KEY = "user";
			message.mSenderUserId = ByteBufferUtils.getString(root,
					SENDER_KEY);
			// A missing sender id rejects the message whatever its type.
			if (message.mSenderUserId == null) {
				NpLog.debug("[NPTablerUdpMessage] Failed to extract sender id from message");
				message = null;
			} else if (type == null) {
				NpLog.debug("[NPTablerUdpMessage] Unknown type from socket");
				message = null;
			} else {
				// type specific unpacking
				switch (type) {
				case HolePunch: {

					// internal host and port
					final String LOCAL_HOST_KEY = "internalHost";
					final String LOCAL_PORT_KEY = "internalPort";
					// A missing internal host or port is tolerated: the host stays null and the
					// port stays 0.
					message.mInternalHost = ByteBufferUtils.getString(root,
							LOCAL_HOST_KEY);

					tempNum = ByteBufferUtils.getNumber(root,
							LOCAL_PORT_KEY);
					if (tempNum != null) {
						message.mInternalPort = (Integer) tempNum;
					}

					break;
				}
				case DeveloperBuffer: {
					final String ROOM_KEY = "room";
					final String CONTENT_KEY = "content";
					
					message.mRoomName = ByteBufferUtils.getString(root,
							ROOM_KEY);
					// A missing room or content does not reject the message; it is returned with
					// those fields null and reaches the listener as is.
					if (message.mRoomName == null) {
						NpLog.debug("[NPTablerUdpMessage] Failed to extract room id from message");
						break;
					}
					
					Object content = root.get(CONTENT_KEY);
					if (content == null || !(content instanceof byte[])) {
						NpLog.debug("[NPTablerUdpMessage] Failed to extract content from message");
						break;
					}
					
					message.mDataContent = (byte[]) content;

					break;
				}
				default:
					NpLog.debug("[NPTablerUdpMessage] Unknown type from socket");
					message = null;
					break;
				}
			}
		}

		return message;
	}

	@Override
	public String toString() {
		return "NPTablerUdpMessage [mType=" + mType + ", mSenderUserId="
				+ mSenderUserId + ", mInternalHost=" + mInternalHost
				+ ", mInternalPort=" + mInternalPort + ", mRoomName=" + mRoomName
				+ ", mSequence=" + mSequence + ", mDataContent="
				+ Arrays.toString(mDataContent) + "]";
	}


}
