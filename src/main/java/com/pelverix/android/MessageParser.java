/*
 * Decodes a message body from messageData, starting at its current position, into the message
 * object that matches the header's type, and advances the position as it reads. Fixed-width fields
 * are read with relative gets. Map-shaped bodies come from ObjectSerializer.deserialize, which
 * returns null on malformed or truncated data. In that case most branches return the new message
 * with its default field values rather than failing. The layouts read here are those written by
 * MessageEncoder.
 */
package com.pelverix.android;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class MessageParser {
  public static TablerMessage parse(MessageHeader header, ByteBuffer messageData) {
    MessageType type = header.getType();
    assert(type != null) : "message cannot be null";
    // The assert that the whole body lies between position and limit runs only with assertions
    // enabled. Without it, short data makes the gets throw BufferUnderflowException, or makes
    // deserialize return null.
    assert(header.getBodySize() <= messageData.limit() - messageData.position()) : "must have the whole data in order to parse should have " + header.getBodySize() + " but have only " + (messageData.limit() - messageData.position()) + "\nHex:";
    switch (type) {
      case Connect: {
        MessageConnect message = new MessageConnect();

        // ObjectSerializer produces numbers only as Integer (the Int32 tag), so the casts to
        // Integer below hold. If a numeric key is missing and assertions are off, unboxing the
        // null throws NullPointerException. A missing string is simply set as null.
        Object maybeMap = ObjectSerializer.deserialize(messageData);
        if (maybeMap != null && maybeMap instanceof Map<?,?>) {
          Map<String, Object> map = (Map<String, Object>)maybeMap;

          String userId = ByteBufferUtils.getString(map, "userId");
          assert(userId != null) : "connect must have a userId";
          Number clientType = ByteBufferUtils.getNumber(map, "clientType");
          assert(clientType != null) : "connect must have a clientType";
          String packageString = ByteBufferUtils.getString(map, "package");
          assert(packageString != null) : "connect must have a package";
          String sdkVersion = ByteBufferUtils.getString(map, "sdkVersion");
          assert(sdkVersion != null) : "connect must have an sdkversion";
          Number clientCapabilities = ByteBufferUtils.getNumber(map, "clientCapabilities");
          assert(clientCapabilities != null) : "connect must have a capabilities";
          Number flags = ByteBufferUtils.getNumber(map, "flags");
          assert(flags != null) : "connect must have flags";

          message.setPlayerId(userId);
          message.setClientType(((Integer)clientType).intValue());
          message.setPackageName(packageString);
          message.setSdkVersion(sdkVersion);
          message.setClientCapabilities(((Integer)clientCapabilities).intValue());
          message.setFlags(((Integer)flags).intValue());
        } else {
          assert(false) : "must have data map";
        }

        return message;
      }

      case Event: {
        MessageEvent message = new MessageEvent();

        // The type is always a 4-byte int. The map is read only if bytes remain, and trailing data
        // that is not a map leaves the extra data unset.
        message.setEventType(messageData.getInt());
        if (messageData.position() < messageData.limit()) {
          Object maybeMap = ObjectSerializer.deserialize(messageData);
          if (maybeMap != null && maybeMap instanceof Map<?,?>) {
            message.setExtraData((Map<String, Object>)maybeMap);
          }
        }

        return message;
      }

      case RoomJoin: {
        MessageRoomJoin message = new MessageRoomJoin();

        message.setRoomType(messageData.getInt());
        message.setRoomLimit(messageData.getInt());
        // readString reads a 4-byte length and then that many bytes. A negative length, or one
        // larger than the bytes remaining, throws BufferUnderflowException.
        message.setTournament(ByteBufferUtils.readString(messageData));

        return message;
      }

      case RoomUpdate: {
        MessageRoomUpdate message = new MessageRoomUpdate();

        Object maybeMap = ObjectSerializer.deserialize(messageData);
        if (maybeMap != null && maybeMap instanceof Map<?,?>) {
          Map<String, Object> map = (Map<String, Object>)maybeMap;

          // The whole map, including its "status" and "userId" entries, is kept as the player.
          // Status is set only when it is a Number, and the player id becomes null if "userId" is
          // absent or is not a String.
          message.setPlayer(map);

          Object maybeStatus = map.get("status");
          if (maybeStatus != null && maybeStatus instanceof Number) {
            Number status = (Number)maybeStatus;
            message.setStatus(status.intValue());
          }

          message.setPlayerId(ByteBufferUtils.getString(map, "userId"));
        }

        return message;
      }

      case RoomDetails: {
        return parseRoomDetails(messageData);
      }

      case UpdateScore: {
        MessageUpdateScore message = new MessageUpdateScore();

        message.setScore(messageData.getInt());
        // The final flag is a single byte read right after the 4-byte score.
        message.setFinal(messageData.get());

        return message;
      }

      case TournamentCustomMessage: {
        MessageTournamentCustom message = new MessageTournamentCustom();

        Object maybeMap = ObjectSerializer.deserialize(messageData);
        if (maybeMap != null && maybeMap instanceof Map<?,?>) {
          Map<String, Object> map = (Map<String, Object>)maybeMap;
          message.setMessageContent(map);

          // The buffer is taken from the stored content, so it also stays in the content map under
          // "customBuffer".
          Object maybeBuffer = message.getMessageContent().get("customBuffer");
          if (maybeBuffer != null && maybeBuffer instanceof byte[]) {
            message.setCustomBuffer((byte[])maybeBuffer);
          }
        }

        return message;
      }

      case TournamentOverWithRanks: {
        return parseScores(messageData);
      }

      case MatchJoin: {
        final MessageMatchJoin message = new MessageMatchJoin();

        final Object maybeMap = ObjectSerializer.deserialize(messageData);
        if (maybeMap != null && maybeMap instanceof Map<?,?>) {
          final Map<String, Object> map = (Map<String, Object>)maybeMap;

          final Number matchId = ByteBufferUtils.getNumber(map, "matchId");
          if (null != matchId) {
            // A missing or non-numeric matchId leaves the message's default.
            message.setMatchId(((Integer)matchId).intValue());
          }
        }
        return message;
      }

      // With assertions disabled, an unsupported type returns null to the caller.
      default: {
        assert(false) : "unsupported messsage type " + type;
        return null;
      }
    }
  }

  /**
   * Expects a map whose "scores" entry is a list of maps, each with "id" and "score". Entries
   * without a String id or with a null score are skipped. Ranks keep the list order; for example,
   * [{id:"a",score:5},{score:3},{id:"b",score:7}] gives ranks [a, b] and scores {a:5, b:7}. A
   * repeated id appears twice in the ranks, but only its last score is kept.
   */
  private static MessageTournamentOverWithRanks parseScores(
      ByteBuffer messageData) {
    final MessageTournamentOverWithRanks message = new MessageTournamentOverWithRanks();

    final Object maybeMap = ObjectSerializer.deserialize(messageData);
    if (maybeMap != null && maybeMap instanceof Map<?,?>) {
      final Object maybeScores = ((Map<String, Object>)maybeMap).get("scores");

      // Lists decoded by ObjectSerializer are ArrayList instances, so this check matches them.
      if (maybeScores != null && maybeScores instanceof ArrayList) {
        final ArrayList<Map<String, Object>> originalScores = (ArrayList<Map<String, Object>>)maybeScores;

        final ArrayList<String> scoreUsers = new ArrayList<String>(originalScores.size());
        final HashMap<String, Object> scores = new HashMap<String, Object>(originalScores.size());

        for (Map<String, Object> originalScore : originalScores) {
          final Object maybeUserId = originalScore.get("id");
          if (maybeUserId != null && maybeUserId instanceof String) {
            final String userId = (String)maybeUserId;
            final Object score = originalScore.get("score");
            if (null != score) {
              scores.put(userId, score);
              scoreUsers.add(userId);
            }
          }
        }

        message.setScores(scores);
        message.setRanks(scoreUsers);
      }
    }

    return message;
  }

  /**
   * Every field is optional; absent or wrongly typed entries leave the message's defaults. Each
   * element of "users" becomes a TournamentPlayer, in the same order.
   */
  private static MessageRoomDetails parseRoomDetails(ByteBuffer messageData) {
    MessageRoomDetails message = new MessageRoomDetails();

    Object maybeMap = ObjectSerializer.deserialize(messageData);
    if (maybeMap != null && maybeMap instanceof Map<?,?>) {
      Map<String, Object> map = (Map<String, Object>)maybeMap;

      // getNumber returns null both for an absent key and for a value that is not a Number, so
      // each setter is skipped in either case.
      Number roomId = ByteBufferUtils.getNumber(map, "roomId");
      if (roomId != null) {
        message.setRoomId(roomId.intValue());
      }

      Number roomLimit = ByteBufferUtils.getNumber(map, "roomLimit");
      if (roomLimit != null) {
        message.setRoomLimit(roomLimit.intValue());
      }

      Number roomType = ByteBufferUtils.getNumber(map, "roomType");
      if (roomType != null) {
        message.setRoomType(roomType.intValue());
      }

      Number timeLimit = ByteBufferUtils.getNumber(map, "timeLimit");
      if (timeLimit != null) {
        message.setTournamentTimeLimit(timeLimit.intValue());
      }

      String roomName = ByteBufferUtils.getString(map, "roomName");
      if (roomName != null) {
        message.setRoomName(roomName);
      }

      Object extra = map.get("extraData");
      if (extra != null && extra instanceof Map<?,?>) {
        message.setExtraData((Map<String,Object>)extra);
      }

      Object oldMap = map.get("users");
      // Players are added in the same order as the decoded list, and an empty list gives an empty
      // player list.
      if (oldMap != null && oldMap instanceof ArrayList) {
        ArrayList<Map<String,Object>> previousUsers = (ArrayList<Map<String, Object>>)oldMap;

        List<TournamentPlayer> existingPlayers = new ArrayList<TournamentPlayer>(previousUsers.size());
        for (Map<String,Object> user : previousUsers) {
          existingPlayers.add(new TournamentPlayer(user));
        }

        message.setExistingPlayers(existingPlayers);
      }
    }

    return message;
  }
}
