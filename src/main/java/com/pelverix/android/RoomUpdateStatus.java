package com.pelverix.android;

/**
 * The room update status that user saw.
 *
 */
enum RoomUpdateStatus {
  /**
   * The user joined the room.
   */
  kNPTablerRoomUpdateStatusUserJoinedRoom(1),

  /**
   * The user left the room.
   */
  kNPTablerRoomUpdateStatusUserLeftRoom(2);

  /**
   * Codes start at 1, so they differ from ordinal(); compare with getCode().
   */
  private int code;

  private RoomUpdateStatus(int code) {
    this.code = code;
  }
  
  public final int getCode() {
    return code;
  }
}
