package com.pelverix.android;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

final class ByteBufferUtils {
  
  /**
   * Sums limits, not remaining bytes, so it measures whole buffers regardless of position. The
   * encoders size each buffer exactly for this.
   */
  static public int totalLimit(List<ByteBuffer> buffers) {
    int size = 0;
    for (ByteBuffer buffer : buffers) {
      size += buffer.limit();
    }
    return size;
  }

  /**
   * A wrapper around a map removing the need to do many casts to get the value.
   *
   * @return could be null
   */
  public static Number getNumber(Map<String, Object> map, String key) {
    Object object = map.get(key);
    if (object != null && object instanceof Number) {
      return (Number)object;
    } else {
      return null;
    }
  }

  /**
   * Reads a string from the buffer. The expected format is a int 32 of length
   * followed by a byte array of that length size.
   */
  public static String readString(ByteBuffer buffer) {
    // Reads a 4-byte length, unlike ObjectSerializer strings, whose length is 2 bytes.
    int length = buffer.getInt();
    return readString(buffer, length);
  }

  public static String readString(ByteBuffer buffer, int length) {
    // Checked before allocating, so a corrupt length cannot request a huge array.
    if (length < 0 || length > buffer.remaining()) {
      throw new BufferUnderflowException();
    }
    byte[] userArray = new byte[length];
    buffer.get(userArray);
    // Decodes with the platform default charset, matching the getBytes calls in the encoders.
    String user = new String(userArray);
    return user;
  }

  /**
   * A wrapper around a map removing the need to do many casts to get the value.
   *
   * @return could be null
   */
  public static String getString(Map<String, Object> map, String key) {
    Object object = map.get(key);
    if (object != null && object instanceof String) {
      return (String)object;
    } else {
      return null;
    }
  }

  public static ByteBuffer concatenate(List<ByteBuffer> buffers) {
    // Rewind all buffers
    for (ByteBuffer buffer : buffers) {
      ((Buffer)buffer).rewind();
    }
    // The result's position is left at its end; rewind or flip it before reading.
    ByteBuffer concatenatedBuffer = ByteBuffer.allocate(ByteBufferUtils.totalLimit(buffers));
    for (ByteBuffer buffer : buffers) {
      concatenatedBuffer.put(buffer);
    }
    return concatenatedBuffer;
  }

  protected static final char[] HEX_DIGITS =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

}
