/*
 * Builds the body of an outgoing message as a list of byte buffers that are meant to be written
 * one after another. Map-shaped bodies go through ObjectSerializer.serialize, which tags each
 * value and rewinds every buffer. Fixed-width fields are put by hand into direct buffers in
 * big-endian order, which is ByteBuffer's default. For each type that both this class and
 * MessageParser handle, the layout matches the one the parser reads back.
 */
package com.pelverix.android;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MessageEncoder {

  public static List<ByteBuffer> encode(TablerMessage message) {
    // The assert runs only when assertions are enabled. With assertions off, a null message fails
    // at getType with a NullPointerException.
    assert(message != null) : "cant encode null message";
    switch (message.getType()) {
      // Each value is encoded by ObjectSerializer.encodeObject, which accepts only String,
      // Integer, List, Map and byte[]. A null value from any getter makes it throw
      // IllegalArgumentException.
      case Connect: {
        MessageConnect m = (MessageConnect)message;
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("userId", m.getPlayerId());
        data.put("clientType", m.getClientType());
        data.put("package", m.getPackageName());
        data.put("sdkVersion", m.getSdkVersion());
        data.put("clientCapabilities", m.getClientCapabilities());
        data.put("flags", m.getFlags());
        return ObjectSerializer.serialize(data);
      }

      case Event: {
        MessageEvent m = (MessageEvent)message;
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        // The rewind puts the position back to 0. Without it the buffer would have 0 bytes
        // remaining after the 4-byte put, and nothing would be read from it.
        ByteBuffer typeBuffer = ByteBuffer.allocateDirect(4).putInt(m.getEventType());
        ((Buffer)typeBuffer).rewind();
        buffers.add(typeBuffer);
        Map<String, Object> extraData = m.getExtraData();
        // When there is no extra data the body is only the 4 type bytes. The parser checks whether
        // bytes follow the int before it reads a map.
        if (extraData != null) {
          buffers.addAll(ObjectSerializer.serialize(extraData));
        }
        return buffers;
      }

      case RoomJoin: {
        MessageRoomJoin m = (MessageRoomJoin)message;
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        // The length prefix counts encoded bytes, using the platform default charset, not
        // characters. Together they form the 4-byte length plus bytes that
        // ByteBufferUtils.readString expects after the two ints. For example, "ab" gives 12 header
        // bytes and then 2 string bytes.
        byte[] tournamentBytes = m.getTournament().getBytes();
        ByteBuffer joinBuffer = ByteBuffer
            .allocateDirect(4 + 4 + 4)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(m.getRoomType())
            .putInt(m.getRoomLimit())
            .putInt(tournamentBytes.length);
        ((Buffer)joinBuffer).rewind();
        buffers.add(joinBuffer);
        buffers.add(ByteBuffer.wrap(tournamentBytes));
        return buffers;
      }

      case RoomUpdate: {
        MessageRoomUpdate m = (MessageRoomUpdate)message;
        // The player map is copied so that adding "status" does not change the message's own map.
        // A "status" key already in the player map is overwritten.
        Map<String, Object> oldMap = new HashMap<String, Object>();
        oldMap.putAll(m.getPlayer());
        oldMap.put("status", m.getStatus());
        return ObjectSerializer.serialize(oldMap);
      }

      case RoomDetails: {
        MessageRoomDetails m = (MessageRoomDetails)message;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("roomId", m.getRoomId());
        map.put("roomLimit", m.getRoomLimit());
        map.put("roomType", m.getRoomType());
        map.put("timeLimit", m.getTournamentTimeLimit());
        map.put("roomName", m.getRoomName());
        // Both extraData and users are put as they are, so each must be non-null for encodeObject
        // to succeed.
        map.put("extraData", m.getExtraData());
        map.put("users", m.getExistingPlayers());
        return ObjectSerializer.serialize(map);
      }

      case RecordingControl: {
        MessageRecordingControl m = (MessageRecordingControl)message;
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        // The modifier code is a 4-byte prefix before the map. Only SCORE_MODIFIER and
        // PLAY_MODIFIER add fields beyond userId.
        ByteBuffer typeBuffer = ByteBuffer.allocateDirect(4).putInt(m.getModifierType().getCode());
        ((Buffer)typeBuffer).rewind();
        buffers.add(typeBuffer);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("userId", m.getName());
        if (m.getModifierType() == MessageRecordingControl.ModifierType.SCORE_MODIFIER) {
          map.put("modifier", m.getScoreValue());
          map.put("positive", m.getPositiveFlag());
        } else if (m.getModifierType() == MessageRecordingControl.ModifierType.PLAY_MODIFIER) {
          map.put("command", m.getPlayAction().getCode());
          map.put("timeDelta", m.getTimeDelta());
        }
        buffers.addAll(ObjectSerializer.serialize(map));
        return buffers;
      }

      case UpdateScore: {
        MessageUpdateScore m = (MessageUpdateScore)message;
        List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        // The body is 5 bytes: the score as a 4-byte int followed by a single flag byte. The
        // parser reads it back with getInt and then get.
        buffers.add(ByteBuffer
            .allocateDirect(4 + 1)
            .order(ByteOrder.BIG_ENDIAN)
            .putInt(m.getScore())
            .put(m.getFinal()));
        return buffers;
      }

      case MatchJoin: {
        final MessageMatchJoin m = (MessageMatchJoin)message;
        final List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
        final Map<String, Object> map = new HashMap<String, Object>();
        map.put("matchId", m.getMatchId());
        buffers.addAll(ObjectSerializer.serialize(map));
        return buffers;
      }

      case TournamentCustomMessage: {
        MessageTournamentCustom m = (MessageTournamentCustom)message;
        Map<String, Object> map = new HashMap<String, Object>();
        // customBuffer is put first, so a "customBuffer" entry in the message content replaces it.
        map.put("customBuffer", m.getCustomBuffer());
        if (m.getMessageContent() != null) {
          map.putAll(m.getMessageContent());
        }
        return ObjectSerializer.serialize(map);
      }

      case TournamentOverWithRanks: {
        // This type is only ever decoded (see MessageParser.parseScores); trying to encode it
        // throws.
        throw new UnsupportedOperationException("|TBD|");
      }

      default: {
        // With assertions disabled, an unknown type returns null instead of failing.
        assert(false) : "unknown message type";
        return null;
      }
    }
  }

}
