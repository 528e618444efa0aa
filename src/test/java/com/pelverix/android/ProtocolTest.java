/*
 * Checks the room protocol below the library: how values and message bodies are encoded and parsed
 * back, how malformed input reads as null, how a frame's header and HMAC signature are laid out,
 * when the first heartbeat goes out, and that closing a UDP connection reports no error. The
 * byte-level tests build buffers by hand and compare them to ObjectSerializer and MessageEncoder
 * output, while roundTrip checks that MessageParser reads back what MessageEncoder wrote. The
 * socket tests act as the server on an ephemeral loopback port.
 */
package com.pelverix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The room protocol's rules: framing, value encoding, message bodies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	/**
	 * Each int is cut to one byte; rewind puts the position back at 0 so the buffer is read from
	 * its start, with the limit at its length.
	 */
	private static ByteBuffer bytes(int... values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.length);
		for (int value : values) {
			buffer.put((byte) value);
		}
		buffer.rewind();
		return buffer;
	}

	private static TablerMessage roundTrip(TablerMessage message) {
		// concatenate leaves the position after the last byte written, so position is the body
		// size.
		ByteBuffer body = ByteBufferUtils.concatenate(MessageEncoder.encode(message));
		MessageHeader header = new MessageHeader();
		header.setType(message.getType());
		// The size must be taken before flip, which resets the position to 0 and sets the limit
		// for reading.
		header.setBodySize(body.position());
		body.flip();
		return MessageParser.parse(header, body);
	}

	@Test
	public void mapOfEachValueTypeIsWrittenAndReadBack() {
		List<Object> list = Arrays.<Object>asList(7, "x");
		Map<String, Object> content = new HashMap<String, Object>();
		content.put("int", -5);
		content.put("string", "abc");
		content.put("list", list);
		content.put("customBuffer", new byte[] { 1, 2, 3 });
		MessageTournamentCustom message = new MessageTournamentCustom();
		message.setMessageContent(content);

		MessageTournamentCustom read = (MessageTournamentCustom) roundTrip(message);

		Map<String, Object> back = read.getMessageContent();
		assertEquals(-5, back.get("int"));
		assertEquals("abc", back.get("string"));
		assertEquals(list, back.get("list"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getCustomBuffer());

		// tag, signed 2-byte length, payload; a map's length counts its 2-byte entry count
		Map<String, Object> one = new HashMap<String, Object>();
		one.put("a", 1);
		// The length 13 counts the 2-byte entry count plus the 11 bytes that follow it.
		assertEquals(bytes(0x28, 0, 13, 0, 1, 0x0A, 0, 1, 'a', 0, 0, 4, 0, 0, 0, 1),
				ByteBufferUtils.concatenate(ObjectSerializer.serialize(one)).flip());
	}

	@Test
	public void malformedValuesReadAsNull() {
		// unknown tag
		assertNull(ObjectSerializer.deserialize(bytes(0x07, 0, 4, 0, 0, 0, 1)));
		// string longer than the data left
		assertNull(ObjectSerializer.deserialize(bytes(0x0A, 0, 9, 'a', 'b')));
		// buffer of negative length (over 32767 bytes)
		assertNull(ObjectSerializer.deserialize(bytes(0x32, 0x80, 0, 1)));
		// truncated int inside a map: the whole map is lost
		assertNull(ObjectSerializer.deserialize(bytes(0x28, 0, 11, 0, 1, 0x0A, 0, 1, 'a', 0, 0, 4, 0)));

		// A header claiming 3 bytes over a body whose value has an unknown tag parses as a message
		// with no content.
		MessageTournamentCustom message = (MessageTournamentCustom) MessageParser.parse(header(MessageType.TournamentCustomMessage, 3),
				bytes(0x07, 0, 0));
		assertNull(message.getMessageContent());
	}

	private static MessageHeader header(MessageType type, int bodySize) {
		MessageHeader header = new MessageHeader();
		header.setType(type);
		header.setBodySize(bodySize);
		return header;
	}

	@Test
	public void messageBodiesHaveTheirLayout() {
		MessageEvent event = new MessageEvent();
		event.setEventType(TablerEvent.kNPTablerEventHeartbeat.getCode());
		// An event with no extra data encodes to 4 bytes and reads back with null extra data.
		assertEquals(4, ByteBufferUtils.totalLimit(MessageEncoder.encode(event)));
		assertNull(((MessageEvent) roundTrip(event)).getExtraData());

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("time", 60);
		event.setExtraData(data);
		MessageEvent eventBack = (MessageEvent) roundTrip(event);
		assertEquals(99, eventBack.getEventType());
		assertEquals(60, eventBack.getExtraData().get("time"));

		MessageRoomJoin join = new MessageRoomJoin();
		join.setRoomType(1);
		join.setRoomLimit(4);
		join.setTournament("abc");
		assertEquals(15, ByteBufferUtils.totalLimit(MessageEncoder.encode(join)));
		MessageRoomJoin joinBack = (MessageRoomJoin) roundTrip(join);
		assertEquals("abc", joinBack.getTournament());
		assertEquals(4, joinBack.getRoomLimit());

		MessageUpdateScore score = new MessageUpdateScore();
		score.setScore(300);
		score.setFinal((byte) 1);
		assertEquals(5, ByteBufferUtils.totalLimit(MessageEncoder.encode(score)));
		assertEquals(300, ((MessageUpdateScore) roundTrip(score)).getScore());

		// an unknown type code has no message type
		ByteBuffer raw = ByteBuffer.allocate(52);
		raw.putInt(4, 77);
		assertNull(new MessageHeader(raw).getType());
	}

	@Test
	public void heartbeatGoesOutEightSecondsAfterTheConnect() throws Exception {
		// no profile: the controller sends with its default limits
		TestHost.forget(ProfileManager.class);
		// Backlog 1 on an ephemeral loopback port; the test is the server the controller connects
		// to.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			TablerController controller = new TablerController("127.0.0.1", server.getLocalPort(), "game-key", "user-1",
					"session-1", new TablerListener() {});
			controller.start();
			try (Socket accepted = server.accept()) {
				long connected = System.currentTimeMillis();
				// The 12-second read timeout makes the test fail instead of hanging if no
				// heartbeat comes.
				accepted.setSoTimeout(12000);
				DataInputStream in = new DataInputStream(accepted.getInputStream());
				byte[] header = new byte[52];
				in.readFully(header);
				long waited = System.currentTimeMillis() - connected;
				assertEquals(MessageType.Event.getCode(), ByteBuffer.wrap(header).getInt(4));
				assertEquals(TablerEvent.kNPTablerEventHeartbeat.getCode(), in.readInt());
				// The heartbeat must not be sent right after the connect; more than 7000 ms must
				// have passed.
				assertTrue("after " + waited + " ms", waited > 7000);
			} finally {
				controller.shutdown(false);
			}
		}
	}

	@Test
	public void closingTheUdpConnectionReportsNoError() throws Exception {
		final List<Exception> errors = new ArrayList<Exception>();
		UdpConnection udp = new UdpConnection("127.0.0.1", 9, "user-1", new UdpListener() {
			@Override
			public void onError(Exception e) {
				errors.add(e);
			}

			@Override
			public void onMessage(byte[] buffer, String sender, String room) {
			}
		});
		// Opens the socket and starts the receive loop in the calling thread.
		new SocketOpenTask(udp).call();
		Thread.sleep(200); // the receive loop blocks in receive
		udp.close();
		// Joining the receive thread with a 2-second bound makes sure any error from the close has
		// been reported before the check.
		udp.receiveLoopThread.join(2000);
		assertEquals(new ArrayList<Exception>(), errors);
	}

	@Test
	public void messagesCompareWithoutFailingOrChangingThem() {
		// headers that differ only in the first HMAC byte
		MessageHeader one = header(MessageType.Event, 4);
		MessageHeader two = header(MessageType.Event, 4);
		byte[] hmac = new byte[32];
		// The same array is changed between the two setHmac calls, so the test expects each header
		// to keep its own copy.
		one.setHmac(hmac);
		hmac[0] = 1;
		two.setHmac(hmac);
		assertTrue(one.compareTo(two) < 0 && two.compareTo(one) > 0);

		// an event without extra data, a score control without a playback action
		assertEquals(0, new MessageEvent().compareTo(new MessageEvent()));
		assertEquals(0, new MessageRecordingControl("p", 5).compareTo(new MessageRecordingControl("p", 5)));

		// room details keep the extra data that the comparison leaves out
		MessageRoomDetails room = new MessageRoomDetails();
		room.setRoomName("r");
		room.getExtraData().put("wraith", 1);
		// Comparing a message with itself must give 0 and leave its extra data in place.
		assertEquals(0, room.compareTo(room));
		assertEquals(1, room.getExtraData().get("wraith"));
	}

	@Test
	public void sentFrameHasHeaderAndSignature() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// No listener: the test only sends through the connection.
			TablerConnection connection = new TablerConnection("127.0.0.1", server.getLocalPort(), "game-key", "user-1",
					"session-1", null);
			SocketChannel channel = SocketChannel.open(new InetSocketAddress("127.0.0.1", server.getLocalPort()));
			connection.setChannel(channel);
			try (Socket accepted = server.accept()) {
				MessageEvent event = new MessageEvent();
				event.setEventType(TablerEvent.kNPTablerEventTournamentStatusRequest.getCode());
				// send frames the event: header ints, then the HMAC, then the body.
				connection.send(event);

				DataInputStream in = new DataInputStream(accepted.getInputStream());
				int magic = in.readInt();
				int type = in.readInt();
				int sequence = in.readInt();
				int flags = in.readInt();
				int size = in.readInt();
				byte[] hmac = new byte[32];
				in.readFully(hmac);
				byte[] body = new byte[size];
				in.readFully(body);

				assertEquals(279992, magic);
				assertEquals(MessageType.Event.getCode(), type);
				// Flags are expected to be 1 on this frame.
				assertEquals(1, flags);
				assertArrayEquals(new byte[] { 0, 0, 0, 27 }, body);
				Mac mac = Mac.getInstance("HmacSHA256");
				// The HMAC key joins the user id, the frame's sequence number, the game key and
				// the session id with hyphens, and the signature covers the body only.
				mac.init(new SecretKeySpec(("user-1-" + sequence + "-game-key-session-1").getBytes(), "HmacSHA256"));
				assertArrayEquals(mac.doFinal(body), hmac);
			}
			channel.close();
		}
	}
}
